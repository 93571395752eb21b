/*
 * Request body that sends an OTP to be checked against one installed application, whose id forms
 * the service path.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class TestOtpRequest extends Request {
    String installedAppId;
    @SerializedName("otp")
    private final String otp;

    public TestOtpRequest(Context context, String otp, String installedAppId) {
        super(context);
        this.installedAppId = installedAppId;
        this.otp = otp;
    }

    @Override
    public String getRequestType() {
        return "testOtp";
    }

    @Override
    public String getServicePostfix() {
        // For installedAppId "x1" the path is /installedApplications/x1/checkOtp. installedAppId
        // has no @SerializedName, so Gson also serializes it under its field name.
        return String.format("/installedApplications/%s/checkOtp", installedAppId);
    }
}
