package com.teltatec.pingidsdkv2.communication.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class OsData {
    @SerializedName(JSON.METADATA.OS.OS_VERSION)
    private final String version;
    @SerializedName(JSON.METADATA.OS.OS_TYPE)
    private final String type;

    public OsData() {
        version = Build.VERSION.RELEASE;
        type = "Android";
    }
}
