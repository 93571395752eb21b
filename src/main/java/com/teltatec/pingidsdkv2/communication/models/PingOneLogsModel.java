/*
 * Gson-mapped log status response with status, level, support ID and received time, exposed only
 * through getters. receivedAt is a primitive long, so when its key is absent it stays 0 rather
 * than null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class PingOneLogsModel {
    @SerializedName(JSON.LOGS.STATUS)
    private String status;
    @SerializedName(JSON.LOGS.LEVEL)
    private String level;
    @SerializedName(JSON.LOGS.SUPPORT_ID)
    private String supportId;
    @SerializedName(JSON.LOGS.RECEIVED_AT)
    private long receivedAt;

    public String getStatus() {
        return status;
    }

    public String getLevel() {
        return level;
    }

    public String getSupportId() {
        return supportId;
    }

    public long getReceivedAt() {
        return receivedAt;
    }
}
