/*
 * Write-only attestation payload filled through setters and read by reflection, as Gson does,
 * under the ATTESTATION key names. It has no getters, so nothing else reads these fields, and any
 * setter left uncalled leaves its field null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;
import com.teltatec.pingidsdkv2.safetynet.DevicePosture;

public class PingOnePostureModel {
    @SerializedName(JSON.ATTESTATION.POSTURE)
    private DevicePosture posture;
    @SerializedName(JSON.ATTESTATION.NONCE)
    private String nonce;
    @SerializedName(JSON.ATTESTATION.PACKAGE_NAME)
    private String apkPackageName;
    @SerializedName(JSON.ATTESTATION.APK_CERTIFICATE_DIGEST_SHA)
    private JsonArray apkCertificateDigestSha256;

    public PingOnePostureModel() {

    }

    public void setPosture(DevicePosture posture) {
        this.posture = posture;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setApkPackageName(String apkPackageName) {
        this.apkPackageName = apkPackageName;
    }

    public void setApkCertificateDigestSha256(JsonArray apkCertificateDigestSha256) {
        this.apkCertificateDigestSha256 = apkCertificateDigestSha256;
    }
}
