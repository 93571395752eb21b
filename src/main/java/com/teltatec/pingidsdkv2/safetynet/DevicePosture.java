package com.teltatec.pingidsdkv2.safetynet;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class DevicePosture {
    @SerializedName(JSON.POSTURE.TYPE)
    private String type;
    @SerializedName(JSON.POSTURE.DATA)
    private String data;
    @SerializedName(JSON.POSTURE.METADATA)
    private DevicePostureMetadata metadata;

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setMetadata(DevicePostureMetadata metadata) {
        this.metadata = metadata;
    }
}
