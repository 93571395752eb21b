/*
 * Gson target for a devices reply. It holds the TOTP model, a JSON object under "public", the
 * device array, and a flag for invalidating posture.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.OTPModel;
import com.teltatec.pingidsdkv2.communication.models.PingOneDeviceModel;

public class DevicesResponse {
    @SerializedName("totp")
    private OTPModel totp;

    @SerializedName("public")
    private JsonObject users;

    @SerializedName("devices")
    private PingOneDeviceModel[] devices;

    /**
     * Read from "shouldInvalidatePosture". It is false when the field is absent, since Gson leaves
     * the primitive at its default.
     */
    @SerializedName("shouldInvalidatePosture")
    private boolean shouldResetCache;

    public OTPModel getOTPModel() {
        return totp;
    }

    public JsonObject getUsers() {
        return users;
    }

    public PingOneDeviceModel[] getDevices() {
        return devices;
    }

    public boolean isShouldResetCache() {
        return shouldResetCache;
    }
}
