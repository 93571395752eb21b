/*
 * Gson-mapped entry of a server error's details, holding code, target, message and a nested
 * inner-error object under the generic JSON error keys. Fields are read-only through getters, and
 * any field whose key is absent stays null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class ServerErrorDetailsModel {
    @SerializedName(JSON.CODE)
    private String code;
    @SerializedName(JSON.TARGET)
    private String target;
    @SerializedName(JSON.MESSAGE)
    private String message;
    @SerializedName(JSON.INNER_ERROR)
    private ServerInnerErrorModel serverInnerError;

    public String getCode() {
        return code;
    }

    public String getTarget() {
        return target;
    }

    public String getMessage() {
        return message;
    }

    public ServerInnerErrorModel getServerInnerError() {
        return serverInnerError;
    }
}
