package com.teltatec.pingidsdkv2;

import android.content.Context;

import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.communication.models.PingOnePushData;

/**
 * A push from the server, built from its payload JSON; the app approves or denies it.
 */
public class NotificationObject {
    private final PingOnePushData pushData;

    public NotificationObject(String payload) {
        pushData = new Gson().fromJson(payload, PingOnePushData.class);
    }

    public String getPushType() {
        return pushData.getPushType();
    }

    /**
     * True for the unsigned test push.
     */
    public boolean isTest() {
        return "test".equalsIgnoreCase(pushData.getPushType());
    }

    public void approve(Context context, String method, PingOne.PingOneSDKCallback callback) {
        PingOne.flowManager.approveAuthentication(context, method, pushData, callback);
    }

    public void deny(Context context, PingOne.PingOneSDKCallback callback) {
        PingOne.flowManager.denyAuthentication(context, pushData, callback);
    }
}
