package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class DevicePostureResponse {
    /**
     * Expiry of the server's posture cache, in milliseconds since the epoch.
     */
    @SerializedName(JSON.POSTURE.TIMESTAMP)
    private long timestamp;

    public long getTimestamp() {
        return timestamp;
    }
}
