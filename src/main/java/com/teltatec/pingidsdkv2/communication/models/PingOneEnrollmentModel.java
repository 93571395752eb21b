package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

/**
 * Payload of an id token that carries an enrollment.
 */
public class PingOneEnrollmentModel {
    @SerializedName(JSON.JOSE_BODY.ENROLLMENT)
    private PingOneEnrollment pingOneEnrollment;

    public PingOneEnrollment getPingOneEnrollment() {
        return pingOneEnrollment;
    }
}
