/*
 * Describes this device's keys and identity: an EC public key and an RSA encryption public key,
 * each paired with its algorithm name. A device id and a marketing name are set afterwards.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;

import keystore.KeyManager;

public class MobileDeviceData {

    //*****************************************************************************
    // Privates Members
    //*****************************************************************************

    @SerializedName("publicKey")
    private String publicKey = KeyManager.getEcPublicKeyBase64();

    @SerializedName("publicKeyAlg")
    private final String publicKeyAlgorithm;

    @SerializedName("encPublicKey")
    private final String encryptionPublicKey;

    @SerializedName("encPublicKeyAlg")
    private final String encryptionPublicKeyAlg;

    @SerializedName("id")
    private String mobileDeviceId;

    @SerializedName("marketingName")
    private String marketingName;

    /**
     * The field initializer has already read the EC public key before this body runs. Here the RSA
     * key is read and both algorithm labels are fixed. The labels are final, so setPublicKey can
     * change the key but not the algorithm it is labelled with.
     */
    public MobileDeviceData() {
        publicKeyAlgorithm = "EC";
        encryptionPublicKey = KeyManager.getRsaPublicKeyBase64();
        encryptionPublicKeyAlg = "RSA";
    }

    //*****************************************************************************
    // Public Get / Set
    //*****************************************************************************

    public void setPublicKey(String publicKey) { this.publicKey = publicKey; }

    /**
     * The id and the marketing name start as null and are filled only through these setters.
     */
    public void setMobileDeviceId(String deviceId) {
        this.mobileDeviceId = deviceId;
    }

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public String getMobileDeviceId(){
        return mobileDeviceId;
    }

    public String getMarketingName(){
        return marketingName;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
