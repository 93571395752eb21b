/*
 * Base class for request bodies. Each instance gets a random request id, an expiry two minutes
 * after creation, the device fingerprint, the device id and the installed app id. Subclasses add
 * their own fields and name their request type and service path. toJsonString serializes the whole
 * object, inherited fields included, with Gson.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.SecurePreferences;

import app.device.DeviceInfo;

import java.util.UUID;

public abstract class Request {
    @SerializedName("jti")
    private final String requestId = UUID.randomUUID().toString();
    @SerializedName("fnp")
    private final String fingerprint;
    /**
     * Set at construction to the current time plus 2 × 60 × 1000 = 120,000 ms.
     */
    @SerializedName("exp")
    private final long expiresAt = System.currentTimeMillis() + 2 * 60 * 1000;
    @SerializedName("dvc")
    private final String deviceId;
    @SerializedName("iss")
    private final String applicationId;

    /**
     * Until they are stored in SecurePreferences, the app id and device id read as null, and Gson
     * then leaves them out.
     */
    Request(Context context) {
        fingerprint = DeviceInfo.getDeviceId(context);
        applicationId = SecurePreferences.getInstance().getInstalledAppId(context);
        deviceId = SecurePreferences.getInstance().getMobileDeviceId(context);
    }

    public abstract String getRequestType();

    public abstract String getServicePostfix();

    public String toJsonString() {
        return new Gson().toJson(this);
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceId() {
        return deviceId;
    }
}
