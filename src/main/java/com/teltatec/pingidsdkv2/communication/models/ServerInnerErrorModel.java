package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class ServerInnerErrorModel {
    @SerializedName(JSON.ACTUAL)
    private String actual;
    @SerializedName(JSON.EXPECTED)
    private String expected;

    public String getActual() {
        return actual;
    }

    public String getExpected() {
        return expected;
    }
}
