package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

/**
 * TOTP settings from a pairing or devices reply; the secret comes encrypted to the device.
 */
public class OTPModel {
    @SerializedName(JSON.OTP_MODEL.SECRET)
    private String secret;
    @SerializedName(JSON.OTP_MODEL.WINDOW_STEP_SIZE)
    private int windowStepSize;

    public String getSecret() {
        return secret;
    }

    public int getWindowStepSize() {
        return windowStepSize;
    }
}
