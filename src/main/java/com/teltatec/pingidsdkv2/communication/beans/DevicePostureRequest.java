/*
 * Request body that reports device posture. The constructor fills in the package name and the
 * signing-certificate hashes from the Context. The posture and the nonce are set afterwards
 * through setters, before the object is serialized.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.safetynet.DevicePosture;

import attestation.SigningCertificates;

public class DevicePostureRequest extends Request {
    @SerializedName("apkPackageName")
    private final String apkPackageName;
    @SerializedName("apkCertificateDigestSha256")
    private final JsonArray apkCertificateDigestSha256;
    @SerializedName("posture")
    private DevicePosture posture;
    /**
     * Null until setNonce is called. Gson leaves null fields out by default, so an unset nonce is
     * absent from the JSON.
     */
    @SerializedName("nonce")
    private String nonce;

    public DevicePostureRequest(Context context) {
        super(context);
        apkPackageName = context.getPackageName();
        // Taken from SigningCertificates at construction and sent as a JSON array.
        apkCertificateDigestSha256 = SigningCertificates.getSigningCertificateHashes(context);
    }

    @Override
    public String getRequestType() {
        return "devicePosture";
    }

    @Override
    public String getServicePostfix() {
        return "/devicePosture";
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setPosture(DevicePosture posture) {
        this.posture = posture;
    }
}
