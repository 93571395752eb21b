package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;
import com.teltatec.pingidsdkv2.communication.models.PingOnePostureModel;

/**
 * Finalize pairing that also sends the device posture, when a SafetyNet key is set.
 */
public class FinalizePairingRequestWithPosture extends FinalizePairingRequest {

    @SerializedName(JSON.POSTURE_MODEL_NAME)
    private final PingOnePostureModel pingOnePostureModel;

    public FinalizePairingRequestWithPosture(Context context, String pairingId, String otp, PingOnePostureModel pingOnePostureModel) {
        super(context, pairingId, otp);
        this.pingOnePostureModel = pingOnePostureModel;
    }
}
