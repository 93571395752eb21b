/*
 * Builds a short-lived, uniquely identified payload that describes this device and installed app,
 * and turns it into JSON with a default Gson. The identifiers come from SecurePreferences and
 * DeviceInfo when the constructor runs.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.SecurePreferences;

import app.device.DeviceInfo;

import java.util.UUID;

public class MobilePayload {


    @SerializedName("fnp")
    private String deviceFingerPrint;
    @SerializedName("metadata")
    private MobilePayloadMetaData mobilePayloadMetaData;
    @SerializedName("iss")
    private String applicationId  ;
    @SerializedName("dvc")
    private String deviceId;
    /**
     * Each instance gets its own random UUID as its request id.
     */
    @SerializedName("jti")
    private String requestId = UUID.randomUUID().toString();
    /**
     * Set to two minutes after creation, in epoch milliseconds. For example, a payload built at
     * 1,000,000 ms expires at 1,120,000 ms.
     */
    @SerializedName("exp")
    private long expiresAt = System.currentTimeMillis() + 120000L;

    public MobilePayload(Context c) {


        // Metadata with the package name is attached only while no server public key is stored.
        // Otherwise the field stays null, and the default Gson leaves the "metadata" key out of
        // the JSON.
        if(SecurePreferences.getInstance().getServerPublicKey(c) == null) {
            mobilePayloadMetaData = new MobilePayloadMetaData();
            mobilePayloadMetaData.mobilePayloadApplication.applicationBundleId = c.getPackageName();
        }
        deviceFingerPrint = DeviceInfo.getDeviceId(c);
        applicationId = SecurePreferences.getInstance().getInstalledAppId(c);
        deviceId = SecurePreferences.getInstance().getMobileDeviceId(c);
    }

    public String getDeviceFingerPrint() {
        return deviceFingerPrint;
    }

    public MobilePayloadMetaData getMobilePayloadMetaData() {
        return mobilePayloadMetaData;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String toJsonString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
