/*
 * Builds the body of the first pairing request. The constructor combines the common Request fields
 * with the activation code, which is sent as "pairingKey". It adds the push token and the
 * marketing name read from SecurePreferences, and metadata about the OS, model, app and
 * permissions gathered from the Context. toJsonString serializes the object with Gson, and
 * getServicePostfix gives /pairings. Setters let callers replace the code or the device data after
 * construction.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.SecurePreferences;
import com.teltatec.pingidsdkv2.communication.models.AppData;
import com.teltatec.pingidsdkv2.communication.models.InstalledApplicationModel;
import com.teltatec.pingidsdkv2.communication.models.MetaData;
import com.teltatec.pingidsdkv2.communication.models.MobileDeviceData;
import com.teltatec.pingidsdkv2.communication.models.MobileModelData;
import com.teltatec.pingidsdkv2.communication.models.OsData;
import com.teltatec.pingidsdkv2.communication.models.PermissionsModel;

public class PairingRequest extends Request {
    private static final String PAIRING_REQUEST_URL_POSTFIX = "/pairings";

    /**
     * The field name and the JSON key differ: the activation code goes out as pairingKey.
     */
    @SerializedName("pairingKey")
    private String activationCode;

    @SerializedName("mobileDevice")
    private MobileDeviceData mobileDeviceData;

    @SerializedName("installedApplication")
    private InstalledApplicationModel installedApplicationModel;

    @SerializedName("metadata")
    private MetaData metaData;

    public PairingRequest(Context context, String activationCode) {
        super(context);
        mobileDeviceData = new MobileDeviceData();
        installedApplicationModel = new InstalledApplicationModel();
        this.activationCode = activationCode;
        // getFcmRegistrationToken turns an empty stored token into null, so a missing or empty
        // token gives a null push token here.
        installedApplicationModel.setInstalledApplicationPushToken(SecurePreferences.getInstance().getFcmRegistrationToken(context));
        mobileDeviceData.setMarketingName(SecurePreferences.getInstance().getMobileDeviceMarketName(context));
        fillMetaData(context);
    }

    /**
     * Each call builds a new MetaData with fresh OS, model, app and permission objects, replacing
     * any earlier metadata.
     */
    private void fillMetaData(Context context) {
        metaData = new MetaData();
        OsData osData = new OsData();
        metaData.setOs(osData);
        MobileModelData modelData = new MobileModelData();
        metaData.setModel(modelData);
        AppData appData = new AppData(context);
        metaData.setApp(appData);
        PermissionsModel permissionsModel = new PermissionsModel(context);
        metaData.setPermissionsModel(permissionsModel);
    }

    @Override
    public String getRequestType() {
        return "pairing";
    }

    @Override
    public String getServicePostfix() {
        return PAIRING_REQUEST_URL_POSTFIX;
    }

    public void setActivationCode(String activationCode) {
        this.activationCode = activationCode;
    }

    /**
     * Replaces the device data built in the constructor, including the marketing name set there.
     */
    public void setMobileDeviceData(MobileDeviceData mobileDeviceData) {
        this.mobileDeviceData = mobileDeviceData;
    }

    public MobileDeviceData getMobileDeviceData() {
        return mobileDeviceData;
    }

    public InstalledApplicationModel getInstalledApplicationModel() {
        return installedApplicationModel;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public String getActivationCode() {
        return activationCode;
    }
}
