package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;
import com.teltatec.pingidsdkv2.communication.models.ServerErrorDetailsModel;

public class ServerErrorResponse {
    @SerializedName(JSON.CODE)
    private String code;
    @SerializedName(JSON.MESSAGE)
    private String message;
    @SerializedName(JSON.DETAILS)
    private ServerErrorDetailsModel[] details;

    public String getMessage() {
        return message;
    }
}
