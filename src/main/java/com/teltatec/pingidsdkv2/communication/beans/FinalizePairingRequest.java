/*
 * Request body for finalizing a pairing. It carries the OTP, and the pairing id forms the service
 * path.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class FinalizePairingRequest extends Request {

    @SerializedName("otp")
    private final String otp;

    private final String pairingId;

    public FinalizePairingRequest(Context context, String pairingId, String otp) {
        super(context);
        this.pairingId = pairingId;
        this.otp = otp;
    }

    @Override
    public String getRequestType() {
        return "finalizePairing";
    }

    @Override
    public String getServicePostfix() {
        return String.format("/pairings/%s", pairingId);
    }
}
