/*
 * Collects the device and app description sent as metadata. It holds four nested parts (OS, model,
 * application and permissions) filled through the setters, plus device-wide values captured when
 * the object is created. A nested part that is never set stays null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class MetaData {

    @SerializedName("os")
    private OsData os;
    @SerializedName("model")
    private MobileModelData model;
    @SerializedName("application")
    private AppData app;
    @SerializedName("permissions")
    private PermissionsModel permissionsModel;
    /**
     * Field initializers run at construction, so manufacturer and locale reflect the device at
     * that moment, not at serialization time.
     */
    @SerializedName("manufacturer")
    private String manufacturer = Build.MANUFACTURER;
    @SerializedName("apiVersion")
    private String apiVersion = "2.0";
    /**
     * Always starts true, and the class has no setter for it.
     */
    @SerializedName("lockEnabled")
    private Boolean isLock = true;
    @SerializedName("sdkVersion")
    private String sdkVersion = "1.7.0(7268)";
    /**
     * toLanguageTag gives a BCP 47 tag, for example "en-US" for US English.
     */
    @SerializedName("locale")
    private String deviceLocale = Locale.getDefault().toLanguageTag();
    /**
     * Nothing in this class assigns a name, so it stays null unless it is filled by
     * deserialization.
     */
    @SerializedName("name")
    private String deviceName;

    public void setOs(OsData os) {
        this.os = os;
    }

    public void setModel(MobileModelData model) {
        this.model = model;
    }


    public void setApp(AppData app) {
        this.app = app;
    }

    public void setPermissionsModel(PermissionsModel permissionsModel) {
        this.permissionsModel = permissionsModel;
    }

    public OsData getOs() {
        return os;
    }

    public MobileModelData getModel() {
        return model;
    }

    public AppData getApp() {
        return app;
    }

    public PermissionsModel getPermissionsModel() {
        return permissionsModel;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public Boolean getLock() {
        return isLock;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Replaces the built-in SDK version string that every new instance starts with.
     */
    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getDeviceLocale() {
        return deviceLocale;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
