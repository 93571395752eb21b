package com.teltatec.pingidsdkv2;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.teltatec.pingidsdkv2.communication.beans.ClaimAuthenticationCodeResponse;
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import java.io.File;

import logging.LoggingConfigurer;

/**
 * The SDK's entry point: each call starts one flow of PingOneFlowManager. Callbacks run on the
 * SDK's worker threads.
 */
public class PingOne {

    static final PingOneFlowManager flowManager = new PingOneFlowManager();

    /** The files folder logging writes to; logging is configured once for it. */
    private static File loggingFolder;

    public interface PingOneSDKCallback {
        void onComplete(PingOneSDKError error);
    }

    public interface PingOneSDKPairingCallback extends PingOneSDKCallback {
        void onComplete(PairingInfo pairingInfo, PingOneSDKError error);

        @Override
        default void onComplete(PingOneSDKError error) {
            onComplete(null, error);
        }
    }

    public interface PingOneNotificationCallback {
        void onComplete(NotificationObject notificationObject, PingOneSDKError error);
    }

    public interface PingOneOneTimePasscodeCallback {
        void onComplete(OneTimePasscodeInfo oneTimePasscodeInfo, PingOneSDKError error);
    }

    public interface PingOnePairingObjectCallback {
        void onComplete(PairingObject pairingObject, PingOneSDKError error);
    }

    public interface PingOneGetInfoCallback {
        void onComplete(JsonObject publicData, PingOneSDKError error);
    }

    public interface PingOneSendLogsCallback {
        void onComplete(String supportId, PingOneSDKError error);
    }

    public interface PingOneAuthenticationCallback {
        void onComplete(ClaimAuthenticationCodeResponse authenticationCode, PingOneSDKError error);
    }

    private static synchronized void configureLogging(Context context) {
        if (!context.getFilesDir().equals(loggingFolder)) {
            loggingFolder = context.getFilesDir();
            LoggingConfigurer.configure(context);
        }
    }

    public static void startPairing(Context context, String pairingKey, PingOneSDKCallback callback) {
        configureLogging(context);
        flowManager.startPairing(context, pairingKey, callback);
    }

    public static void handleRemoteMessage(Context context, RemoteMessage remoteMessage, PingOneNotificationCallback callback) {
        if (context != null) {
            configureLogging(context);
        }
        flowManager.handleRemoteMessage(context, remoteMessage, callback);
    }

    public static void parsePairingToken(String idToken, PingOnePairingObjectCallback callback) {
        flowManager.parsePairingToken(idToken, callback);
    }

    public static void getDeviceInfo(Context context, PingOneGetInfoCallback callback) {
        configureLogging(context);
        flowManager.getDeviceInfo(context, callback);
    }

    public static void sendLogs(Context context, PingOneSendLogsCallback callback) {
        configureLogging(context);
        flowManager.sendLogs(context, callback);
    }

    public static String generateMobilePayload(Context context) {
        configureLogging(context);
        return flowManager.generateMobilePayload(context);
    }

    public static void allowPushNotifications(Context context, boolean isAllowed) {
        configureLogging(context);
        flowManager.allowPushNotifications(context, isAllowed);
    }

    public static void getOneTimePasscode(Context context, PingOneOneTimePasscodeCallback callback) {
        configureLogging(context);
        flowManager.getOneTimePasscode(context, callback);
    }

    public static void setFcmToken(Context context, String token, PingOneSDKCallback callback) {
        configureLogging(context);
        flowManager.setFcmToken(context, token, callback);
    }

    public static void startAuthentication(Context context, String authenticationCode, PingOneAuthenticationCallback callback) {
        configureLogging(context);
        flowManager.startAuthentication(context, authenticationCode, callback);
    }
}
