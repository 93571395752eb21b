/*
 * Gson-mapped enrollment result read from a server response, carrying a pairing key, a status
 * string and a nested error object. There are only getters, so Gson fills the fields by reflection
 * and leaves any field whose key is absent null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.beans.ServerErrorResponse;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class PingOneEnrollment {
    @SerializedName(JSON.ENROLLMENT.PAIRING_KEY)
    private String pairingKey;
    @SerializedName(JSON.ENROLLMENT.STATUS)
    private String status;
    @SerializedName(JSON.ENROLLMENT.ERROR)
    private ServerErrorResponse errorModel;

    public String getPairingKey() {
        return pairingKey;
    }

    public String getStatus() {
        return status;
    }

    public ServerErrorResponse getErrorModel() {
        return errorModel;
    }
}
