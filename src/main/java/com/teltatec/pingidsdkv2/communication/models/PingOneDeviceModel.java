package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

/**
 * One device of a devices reply; its logs entry says whether the server asks for the logs.
 */
public class PingOneDeviceModel {
    @SerializedName(JSON.DEVICE.DEVICE_LOGS)
    private PingOneLogsModel log;

    public PingOneLogsModel getLog() {
        return log;
    }
}
