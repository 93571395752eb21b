package com.teltatec.pingidsdkv2.communication.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.gson.annotations.SerializedName;

public class AppData {

    @SerializedName("name")
    private String appName;
    @SerializedName("bundleId")
    private String appBundleId;
    @SerializedName("version")
    private String appVersion;

    /**
     * With a null context, name, bundle id and version all stay null.
     */
    public AppData(Context c) {

        if (c != null) {
            appBundleId = getAppBundleId(c);
            appName = getApplicationName(c);
            appVersion = getAppVersion(c);
        }
    }

    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the non-localized label is
        // used; with neither, loadLabel gives the application's class or package name. Parentheses
        // become spaces, e.g. "App (Beta)" turns into "App  Beta ".
        return (stringId == 0 ? applicationInfo.loadLabel(context.getPackageManager()).toString() : context.getString(stringId)).replace("(", " ").replace(")", " ");
    }

    private String getAppBundleId(Context context) {
        return context.getApplicationInfo().packageName;
    }

    private String getAppVersion(Context context) {

        // Kept as "NA" if the package manager cannot find this package or it has no version name.
        String version = "NA";
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName != null) {
                version = versionName.replace("(", " ").replace(")", " ");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppBundleId() {
        return appBundleId;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
