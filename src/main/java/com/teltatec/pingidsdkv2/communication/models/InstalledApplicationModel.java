package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class InstalledApplicationModel {
    @SerializedName(JSON.INSTALLED_APPLICATION.INSTALLED_APP_ID)
    private String installedApplicationId;
    @SerializedName(JSON.INSTALLED_APPLICATION.INSTALLED_APP_PUSH_TOKEN)
    private String installedApplicationPushToken;

    public String getInstalledApplicationId() {
        return installedApplicationId;
    }

    public void setInstalledApplicationPushToken(String installedApplicationPushToken) {
        this.installedApplicationPushToken = installedApplicationPushToken;
    }
}
