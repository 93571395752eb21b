/*
 * Gson target for the pairing reply. It holds the id, the status, the server public key, the TOTP
 * model, and the mobile device and installed application data, each read through a getter.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.InstalledApplicationModel;
import com.teltatec.pingidsdkv2.communication.models.MobileDeviceData;
import com.teltatec.pingidsdkv2.communication.models.OTPModel;

public class PairingResponse extends Response {
    @SerializedName("id")
    private String id;

    @SerializedName("mobileDevice")
    private MobileDeviceData mobileDeviceData;

    @SerializedName("installedApplication")
    private InstalledApplicationModel installedApplicationModel;

    @SerializedName("status")
    private String status;

    /**
     * Held as a plain string here. SecurePreferences has setServerPublicKey for storing such a
     * value encrypted.
     */
    @SerializedName("serverPublicKey")
    private String serverPublicKey;

    @SerializedName("totp")
    private OTPModel totp;

    public OTPModel getOTPModel() {
        return totp;
    }

    public String getServerPublicKey() {
        return serverPublicKey;
    }

    public String getStatus() {
        return status;
    }

    public InstalledApplicationModel getInstalledApplicationModel() {
        return installedApplicationModel;
    }

    public MobileDeviceData getMobileDeviceData() {
        return mobileDeviceData;
    }

    public String getId() {
        return id;
    }
}
