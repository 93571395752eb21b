/*
 * Request that updates the push token of one installed application. The application id goes into
 * the service path, while only the token is annotated for the "pushToken" JSON key.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class UpdatePushTokenRequest extends Request {

    private final static String SERVICE_POSTFIX_BASE = "/installedApplications/%s/updatePushToken";

    private String installedApplicationId;

    @SerializedName("pushToken")
    private String pushToken;

    public UpdatePushTokenRequest(Context c, String installedApplicationId, String pushToken) {
        super(c);
        this.installedApplicationId = installedApplicationId;
        this.pushToken = pushToken;
    }

    @Override
    public String getRequestType() {
        return "update_push_token";
    }

    @Override
    public String getServicePostfix() {
        // Example: id "abc" gives "/installedApplications/abc/updatePushToken". A null id is
        // formatted as the text "null".
        return String.format(SERVICE_POSTFIX_BASE, installedApplicationId);
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public String getInstalledApplicationId() {
        return installedApplicationId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
