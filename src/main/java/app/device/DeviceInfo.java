package app.device;

import pingid.network.DataCenter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.teltatec.pingidsdkv2.SecurePreferences;

/**
 * Utility class for retrieving device-related information, such as device ID, permission states,
 * notification status, and network conditions.
 */
public class DeviceInfo {

    /**
     * Retrieves the device ID from secure storage or device settings.
     *
     * @param context The application context used to access device settings and secure storage.
     * @return The device ID as a String (a previously stored value, or ANDROID_ID which is then stored).
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String id = SecurePreferences.getInstance().getMobileDeviceFp(context);
        // Only a missing stored value triggers the ANDROID_ID lookup. After that, the stored value
        // is returned, so the ID stays the same across calls.
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            SecurePreferences.getInstance().setMobileDeviceFp(context, id);
        }
        return id;
    }

    /**
     * Determines the region from the numeric prefix of the given code.
     *
     * @param value A string containing region info (only the first two characters are used).
     * @return A DataCenter enum representing the detected region (e.g., EU, AU, CA), or NA as the default.
     */
    public static DataCenter getRegion(String value) {
        // Anything shorter than two characters falls back to NA before parsing.
        if (value == null || value.isEmpty() || value.length() < 2)
            return DataCenter.NA;

        int valueInt;
        try {
            // Only the first two characters are parsed. For example, "02abc" gives 2 (EU), "+3x"
            // gives 3 (AU), and "2x" throws, which means NA.
            valueInt = Integer.parseInt(value.substring(0, 2));
        } catch (NumberFormatException e) {
            return DataCenter.NA;
        }

        // Only 2, 3 and 4 select a non-default region. Every other number, including negatives
        // like "-2", gives NA.
        switch (valueInt) {
            case 2:
                return DataCenter.EU;
            case 3:
                return DataCenter.AU;
            case 4:
                return DataCenter.CA;
            default:
                return DataCenter.NA;
        }
    }

    /**
     * Checks whether the app has at least one location permission granted.
     *
     * @param context The context to check permission status.
     * @return "authorized" if fine or coarse permission is granted; otherwise "denied".
     */
    public static String getLocationPermission(Context context) {
        // Either permission is enough, so coarse-only access still reports "authorized".
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return "authorized";
        } else {
            return "denied";
        }
    }

    /**
     * Checks whether the app has camera permission granted.
     *
     * @param context The context to check permission status.
     * @return "authorized" if permission is granted; otherwise "denied".
     */
    public static String getCameraPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return "authorized";
        } else {
            return "denied";
        }
    }

    /**
     * Checks whether notifications are currently enabled for the app.
     *
     * @param context The context to access the NotificationManager.
     * @return "enabled" if notifications are allowed; otherwise "disabled".
     */
    public static String getNotificationStatus(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled() ? "enabled" : "disabled";
    }

    /**
     * Determines the Data Saver status on supported Android versions (API 24+).
     * <p>
     * The returned value indicates whether Data Saver is enabled and how it's configured for the current network.
     * `unknown` is returned if unsupported, if network info is unavailable or if the active network is not metered.
     *
     * @param context The application context used to access the ConnectivityManager.
     * @return A String indicating the Data Saver status, one of:
     *         - "restricted"
     *         - "whitelisted"
     *         - "available"
     *         - "unknown"
     */
    public static String getDataSaverStatus(Context context) {
        // getRestrictBackgroundStatus exists only from API 24, so calling it on older versions
        // would fail.
        if (Build.VERSION_CODES.N > Build.VERSION.SDK_INT) {
            return "unknown";
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Data Saver restricts background data only on metered networks, so unmetered or
        // unavailable connectivity reports "unknown" rather than "available".
        if (cm == null || !cm.isActiveNetworkMetered()) {
            return "unknown";
        }

        switch (cm.getRestrictBackgroundStatus()) {
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                return "restricted";
            // Data Saver is on, but this app is exempt from its background restrictions.
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                return "whitelisted";
            // Data Saver is off, so background data is not restricted.
            case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                return "available";
            default:
                // Covers any status value not listed above.
                return "unknown";
        }
    }
}
