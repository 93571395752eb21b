/*
 * Records the app's permission and notification state when the object is constructed. Camera,
 * location, notification and data-saver status come from DeviceInfo as strings, and the push
 * opt-in flag comes from SecurePreferences. The values are not read again later, so reporting a
 * change needs a new instance.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.SecurePreferences;

import app.device.DeviceInfo;

public class PermissionsModel {

    @SerializedName("camera")
    private String cameraPermission;
    @SerializedName("location")
    private String locationPermission;
    @SerializedName("notification")
    private String notificationPermission;
    @SerializedName("background")
    private String backgroundDataPermission;
    @SerializedName("allowPushNotification")
    private boolean allowPushNotification;

    public PermissionsModel(Context c){
        cameraPermission = DeviceInfo.getCameraPermission(c);
        locationPermission = DeviceInfo.getLocationPermission(c);
        notificationPermission = DeviceInfo.getNotificationStatus(c);
        backgroundDataPermission = DeviceInfo.getDataSaverStatus(c);
        // This value is separate from notificationPermission: it is read from SecurePreferences,
        // not from DeviceInfo.
        allowPushNotification = SecurePreferences.getInstance().isAllowNotifications(c);

    }

    public String getCameraPermission() {
        return cameraPermission;
    }

    public String getLocationPermission() {
        return locationPermission;
    }

    public String getNotificationPermission() {
        return notificationPermission;
    }

    public String getBackgroundDataPermission() {
        return backgroundDataPermission;
    }

    public boolean isAllowPushNotification() {
        return allowPushNotification;
    }
}
