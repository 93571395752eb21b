/*
 * Runs the device-side SDK flows: pairing, push handling, approve and deny, device info, log
 * upload, metadata updates, one-time passcodes, attestation and authentication-code claims. Each
 * flow reads and writes persisted state through the SecurePreferences singleton, sends a request
 * through the NetworkClient singleton, and reports to a PingOne callback, usually from inside an
 * asynchronous ResponseCallback. Pairing takes two requests: startPairing stores the server's
 * pairing data, then finalizePairing sends a TOTP made from the just-stored secret, plus posture
 * when a session auth key is set. Most other flows first check the paired state, and
 * checkAttestation is started from push handling, payload generation and posture checks.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.communication.beans.ClaimAuthenticationCodeRequest;
import com.teltatec.pingidsdkv2.communication.beans.ClaimAuthenticationCodeResponse;
import com.teltatec.pingidsdkv2.communication.beans.DevicePostureRequest;
import com.teltatec.pingidsdkv2.communication.beans.DevicesRequest;
import com.teltatec.pingidsdkv2.communication.beans.DevicesResponse;
import com.teltatec.pingidsdkv2.communication.beans.FinalizePairingRequest;
import com.teltatec.pingidsdkv2.communication.beans.FinalizePairingRequestWithPosture;
import com.teltatec.pingidsdkv2.communication.beans.PairingRequest;
import com.teltatec.pingidsdkv2.communication.beans.PairingResponse;
import com.teltatec.pingidsdkv2.communication.beans.SendLogsRequestHeader;
import com.teltatec.pingidsdkv2.communication.beans.ServerErrorResponse;
import com.teltatec.pingidsdkv2.communication.beans.TestOtpRequest;
import com.teltatec.pingidsdkv2.communication.beans.UpdateMetaDataRequest;
import com.teltatec.pingidsdkv2.communication.beans.UpdatePushTokenRequest;
import com.teltatec.pingidsdkv2.communication.beans.UserActionRequest;
import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;
import com.teltatec.pingidsdkv2.communication.models.MetaDataObject;
import com.teltatec.pingidsdkv2.communication.models.MobilePayload;
import com.teltatec.pingidsdkv2.communication.models.OTPModel;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel;
import com.teltatec.pingidsdkv2.communication.models.PingOneDeviceModel;
import com.teltatec.pingidsdkv2.communication.models.PingOneEnrollmentModel;
import com.teltatec.pingidsdkv2.communication.models.PingOnePostureModel;
import com.teltatec.pingidsdkv2.communication.models.PingOnePushData;
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType;
import com.teltatec.pingidsdkv2.safetynet.DevicePosture;
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo;

import attestation.DeviceAttestor;
import attestation.SigningCertificates;

import app.device.DeviceInfo;
import app.device.StringUtils;
import errors.ErrorFactory;
import jwt.JwtHelper;
import logging.LoggingConfigurer;
import pingid.network.NetworkClient;
import pingid.network.ResponseCallback;
import totp.TokenWindow;
import totp.TotpGenerator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance fields. State that lasts across calls is held in SecurePreferences and in the
 * NetworkClient and DeviceAttestor singletons, so instances carry nothing between flows.
 */
class PingOneFlowManager {

    /**
     * Package-visible so that AttestationCallback writes to this same logger.
     */
    static final Logger LOG = LoggerFactory.getLogger(PingOneFlowManager.class);

    /**
     * Stores the window size first, so a model with a blank secret still updates the window. A
     * null model or a blank secret leaves the stored secret untouched and only logs the
     * missing-secret error.
     */
    private void storeOtpSettings(Context context, OTPModel otpModel) {

        storeWindowSize(context, otpModel);

        if (otpModel == null || StringUtils.isBlank(otpModel.getSecret())) {
            LOG.info(ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_SECRET_NOT_EXIST.getCode()).getMessage());
        } else {
            SecurePreferences.getInstance().setTotpSecret(context, otpModel.getSecret());
        }
    }

    /**
     * Does nothing for a null model, so the previously stored window size is kept.
     */
    private void storeWindowSize(Context context, OTPModel otpModel) {

        int windowSize;

        if (otpModel != null) {

            // A non-positive step size falls back to 30. For example, a step size of 0 stores 30,
            // and a step size of 60 stores 60.
            windowSize = otpModel.getWindowStepSize() > 0 ? otpModel.getWindowStepSize() : 30;

            SecurePreferences.getInstance().setWindowSize(context, windowSize);
        }
    }

    /**
     * Derives the region code from the pairing key through DeviceInfo.getRegion. clearPairingData
     * passes null here, so the stored value then comes from whatever getRegion returns for a null
     * key.
     */
    void storeDataCenter(Context context, String pairingKey) {
        SecurePreferences.getInstance().setDataCenter(context, DeviceInfo.getRegion(pairingKey).getCode());
    }

    private File[] listLogFiles(Context context) {
        // Both prefix and suffix are compared on the lowercased name, so a file whose name differs
        // only in letter case still matches.
        FilenameFilter filenameFilter = (dir, name) -> name.toLowerCase().startsWith("pingone") &&
                name.toLowerCase().endsWith(".log");

        // Only the app's private files directory is searched, without subdirectories.
        // File.listFiles returns null when the directory cannot be listed.
        return context.getFilesDir().listFiles(filenameFilter);
    }

    /**
     * Returns the digest as lowercase hex, two characters per byte, so a 32-byte SHA-256 digest
     * gives 64 characters. The sendLogs header and the metadata change check both use this format.
     */
    private String sha256Hex(byte[] bytes)
            throws NoSuchAlgorithmException {

        // Throws NoSuchAlgorithmException if no provider knows this algorithm name. sendLogs
        // reports that as INTERNAL_ERROR, and updateMetaData completes without sending anything.
        final MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
        final byte[] digest = messageDigest.digest(bytes);

        final StringBuilder builder = new StringBuilder();
        for (final byte aDigest : digest) {
            // The mask turns a signed byte into 0..255. For example, byte -1 becomes 255, which is
            // "ff".
            final int b = aDigest & 0xff;
            // Padding keeps every byte two characters wide. For example, 0x0a becomes "0a" and not
            // "a", which would shift every later byte.
            if (b < 0x10) builder.append('0');
            builder.append(Integer.toHexString(b));
        }

        return builder.toString();
    }

    /**
     * First of the two pairing requests. It rejects a key whose region differs from an already
     * stored data center, stores the region when none is stored, and then sends PairingRequest.
     * Only a PENDING_ACK status moves on to finalization; any other status completes with no error
     * and stores nothing.
     */
    void startPairing(Context context, String pairingKey, PingOne.PingOneSDKCallback callback){

        LOG.info("flow=[PAIRING_FLOW] message=\"Start pairing\" pairingKey=" + pairingKey);

        // A missing push token does not stop pairing. The case is only logged, and pairing
        // continues without push.
        if (SecurePreferences.getInstance().getFcmRegistrationToken(context) == null) {
            LOG.info("flow=[PAIRING_FLOW] message=\"No FCM token found. Pushless pairing\"");
        }

        // The mismatch error needs all three conditions: a stored data center, a non-blank key,
        // and a region code that differs when compared case-insensitively. A blank key skips the
        // check entirely.
        if (SecurePreferences.getInstance().getDataCenter(context) != null &&
                !StringUtils.isBlank(pairingKey) &&
                !DeviceInfo.getRegion(pairingKey).getCode().equalsIgnoreCase(SecurePreferences.getInstance().getDataCenter(context))) {
            // Pairing callbacks have a two-argument onComplete. The instanceof test picks the
            // matching overload, and the same pattern repeats in the network callbacks below.
            if (callback instanceof PingOne.PingOneSDKPairingCallback) {
                ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.PAIRING_KEY_DATA_CENTER_MISMATCH));
            } else {
                callback.onComplete(ErrorFactory.createError(PingOneSDKErrorType.PAIRING_KEY_DATA_CENTER_MISMATCH));
            }
            return;
        }

        // Only the first pairing records the data center. Later pairings must match it, because of
        // the check above, until clearPairingData overwrites it.
        if (SecurePreferences.getInstance().getDataCenter(context) == null) {
            storeDataCenter(context, pairingKey);
        }

        // The result arrives asynchronously. Every branch of this callback completes the app
        // callback, either directly or through finalizePairing.
        NetworkClient.getInstance().request(context, new PairingRequest(context, pairingKey), new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                PairingResponse pairingResponse = new Gson().fromJson(response, PairingResponse.class);

                // PENDING_ACK means the server is waiting for finalization. The pairing data,
                // including the OTP secret, must be stored first, because finalizePairing
                // generates its OTP from the stored secret.
                if (pairingResponse.getStatus().equalsIgnoreCase("PENDING_ACK")) {

                    storePairingResponse(PingOneFlowManager.this, context, pairingResponse);

                    // With a session auth key set, finalization waits for the attestation result
                    // and sends posture. Without one, it finalizes immediately with a null posture
                    // model, which finalizePairing then does not use.
                    if (!StringUtils.isBlank(SecurePreferences.getInstance().getSessionAuthKey(context))) {
                        DeviceAttestor.getInstance().attest(context, (posture, nonce) -> completePairingWithPosture(context, pairingResponse, pairingKey, callback, posture, nonce));
                    } else {
                        finalizePairing(PingOneFlowManager.this, context, pairingResponse.getId(), pairingKey, null, callback);
                    }
                } else {
                    if (callback instanceof PingOne.PingOneSDKPairingCallback) {
                        ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null, null);
                    } else {
                        callback.onComplete(null);
                    }
                }
            }

            @Override
            public void onError(int statusCode, String message) {
                if(callback instanceof PingOne.PingOneSDKPairingCallback) {
                    ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null, ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_PAIRING.getCode(), message));
                } else {
                    callback.onComplete(ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_PAIRING.getCode(), message));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                if(callback instanceof PingOne.PingOneSDKPairingCallback) {
                    ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null, ErrorFactory.createErrorFromThrowable(t));
                } else {
                    callback.onComplete(ErrorFactory.createErrorFromThrowable(t));
                }
            }
        });
    }

    /**
     * Builds the posture model from the attestation result. The nonce is Base64 without line
     * breaks, and the package name and signing-certificate SHA-256 hashes are sent alongside it.
     */
    private void completePairingWithPosture(Context context, PairingResponse pairingResponse, String pairingKey, PingOne.PingOneSDKCallback callback, DevicePosture posture, byte[] nonce) {
        PingOnePostureModel pingOnePostureModel = new PingOnePostureModel();
        pingOnePostureModel.setPosture(posture);
        pingOnePostureModel.setNonce(Base64.encodeToString(nonce, Base64.NO_WRAP));
        pingOnePostureModel.setApkPackageName(context.getPackageName());
        pingOnePostureModel.setApkCertificateDigestSha256(SigningCertificates.getSigningCertificateHashes(context));
        finalizePairing(PingOneFlowManager.this, context, pairingResponse.getId(), pairingKey, pingOnePostureModel, callback);
    }

    /**
     * Persists each field only when it is present, so fields missing from the response keep their
     * earlier stored values. The method is static and takes the manager explicitly to reach its
     * private OTP storage.
     */
    static void storePairingResponse(PingOneFlowManager pingOneFlowManager, Context context, PairingResponse pairingResponse) {
        if (pairingResponse.getServerPublicKey() != null) {
            SecurePreferences.getInstance().setServerPublicKey(context, pairingResponse.getServerPublicKey());
        }

        if (pairingResponse.getMobileDeviceData() != null && pairingResponse.getMobileDeviceData().getMobileDeviceId() != null) {
            SecurePreferences.getInstance().setMobileDeviceId(context, pairingResponse.getMobileDeviceData().getMobileDeviceId());
        }

        if (pairingResponse.getMobileDeviceData() != null && pairingResponse.getMobileDeviceData().getMarketingName() != null) {
            SecurePreferences.getInstance().setMobileDeviceMarketName(context, pairingResponse.getMobileDeviceData().getMarketingName());
        }

        if (pairingResponse.getInstalledApplicationModel() != null && pairingResponse.getInstalledApplicationModel().getInstalledApplicationId() != null) {
            SecurePreferences.getInstance().setInstalledAppId(context, pairingResponse.getInstalledApplicationModel().getInstalledApplicationId());
        }

        //store otp model
        pingOneFlowManager.storeOtpSettings(context, pairingResponse.getOTPModel());
    }

    /**
     * Second pairing request. OTP generation failures do not stop it: otp stays null, and the
     * matching error is handed to FinalizePairingCallback together with the app callback.
     */
    static void finalizePairing(PingOneFlowManager pingOneFlowManager, Context context, String id, String pairingKey, PingOnePostureModel pingOnePostureModel, PingOne.PingOneSDKCallback callback) {
        LOG.info("flow=[PAIRING_FLOW] message=\"Start finalize pairing\" pairingKey=" +  pairingKey + " pairingId=" + id);

        String otp = null;
        PingOneSDKError otpError = null;
        try {
            TokenWindow tokenWindow = TotpGenerator.getInstance().getTotp(context);
            // A null TokenWindow leaves otp null without recording any error.
            if (tokenWindow != null) {
                otp = tokenWindow.getValue();
            }
        } catch (TotpGenerator.NoEncryptedSecretException e) {
            LOG.info(e.getMessage());
            otpError = ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_SECRET_NOT_EXIST.getCode());
        } catch (TotpGenerator.DecryptionException e) {
            LOG.info(e.getMessage());
            otpError = ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_DECRYPT_SECRET.getCode());
        } catch (TotpGenerator.UriBuildException e) {
            LOG.info(e.getMessage());
            otpError = ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_GENERATE_OTP.getCode());
        }

        FinalizePairingRequest finalizePairingRequest;
        // Uses the same session-auth-key test as startPairing, so the posture request type is
        // chosen exactly when the attestation path ran there.
        if (StringUtils.isBlank(SecurePreferences.getInstance().getSessionAuthKey(context))) {
            finalizePairingRequest = new FinalizePairingRequest(context, id, otp);
        } else {
            finalizePairingRequest = new FinalizePairingRequestWithPosture(context, id, otp, pingOnePostureModel);
        }

        NetworkClient.getInstance().request(context, finalizePairingRequest, new FinalizePairingCallback(pingOneFlowManager, context, pairingKey, callback, otpError));
    }

    /**
     * Before pairing, the token is only stored locally, where startPairing checks for it. After
     * pairing, it is sent to the server, and UpdatePushTokenCallback receives the token and
     * callback to finish the flow.
     */
    void setFcmToken(Context context, String token, PingOne.PingOneSDKCallback callback) {
        if (!SecurePreferences.getInstance().isPaired(context)) {
            SecurePreferences.getInstance().setFcmRegistrationToken(context, token);
            callback.onComplete(null);
            return;
        }

        UpdatePushTokenRequest request = new UpdatePushTokenRequest(context, SecurePreferences.getInstance().getInstalledAppId(context), token);
        NetworkClient.getInstance().request(context, request, new UpdatePushTokenCallback(this, context, token, callback));
    }

    /**
     * Wipes the identifiers, OTP secret and window size stored at pairing, then calls reset and
     * overwrites the data center with the region derived from a null key. startPairing stores a
     * new data center only while getDataCenter returns null.
     */
    static void clearPairingData(PingOneFlowManager pingOneFlowManager, Context context) {
        SecurePreferences.getInstance().setServerPublicKey(context, null);
        SecurePreferences.getInstance().setMobileDeviceId(context, null);
        SecurePreferences.getInstance().setMobileDeviceMarketName(context, null);
        SecurePreferences.getInstance().setInstalledAppId(context, null);
        SecurePreferences.getInstance().setTotpSecret(context, null);
        SecurePreferences.getInstance().setWindowSize(context, 0);
        SecurePreferences.getInstance().reset(context);
        pingOneFlowManager.storeDataCenter(context, null);
    }

    /**
     * Processes an incoming push. Only messages carrying the expected data key are handled; their
     * value is verified as a signed JWT and routed by push type. A missing key gives
     * UNRECOGNIZED_REMOTE_NOTIFICATION. Only dry and authentication pushes, and unsigned test
     * pushes, reach the callback with a NotificationObject; every other outcome completes with
     * (null, null).
     */
    void handleRemoteMessage(Context context, RemoteMessage remoteMessage, PingOne.PingOneNotificationCallback callback) {

        LOG.info("flow=[PUSH_RECEIVED] message=\"RemoteMessage received\"");

        if (remoteMessage != null && remoteMessage.getData().containsKey("PingOne")) {

            LOG.info("flow=[PUSH_RECEIVED] message=\"keyword found. RemoteMessage was sent from PingOne\"");
            String messageData = remoteMessage.getData().get("PingOne");
            LOG.info("flow=[PUSH_RECEIVED] message=\"message data encoded: " + messageData + "\"");

            String data = null;
            try {
                // JWT verification needs a context, so a call without one completes empty instead
                // of processing an unverified payload.
                if (context == null) {
                    LOG.warn("Deprecated method usage, can't verify JWT");
                    callback.onComplete(null, null);
                    return;
                }

                // JWT verification
                data = JwtHelper.verify(context, messageData);
                // JWT verification success
                LOG.info(data);
                NotificationObject notificationObject = new NotificationObject(data);

                // The push type is lowercased with a fixed English locale, so matching does not
                // depend on the device locale. For example, the Turkish locale would lowercase "I"
                // to a dotless i.
                switch (notificationObject.getPushType().toLowerCase(Locale.ENGLISH)) {
                    case "extra_verification":
                        LOG.info("Received remote message is of extra verification type");

                        // Extra-verification pushes are approved silently. The app callback
                        // completes at once with no object and does not wait for the approval
                        // result, which is only logged.
                        notificationObject.approve(context, "extra_verification", error -> {
                            LOG.info("extra verification silent approval sent");
                            if (error != null) {
                                LOG.warn(error.getMessage());
                            }
                        });
                        callback.onComplete(null, null);
                        return;
                    case "dry":
                        break;
                    case "authentication":
                        LOG.info("flow=[CHECK_ATTESTATION] message=\"checking attestation as a result of authentication push\"");
                        // An authentication push also starts an attestation check, throttled by
                        // shouldCheckAttestation. The notification is still returned to the app
                        // right after the check is started.
                        checkAttestation(context);
                        break;
                    default:
                        callback.onComplete(null, null);
                        return;
                }

                callback.onComplete(notificationObject, null);

            } catch (InvalidKeySpecException | NoSuchAlgorithmException e) {
                LOG.error("Jwt Signature verification failed");
                callback.onComplete(null, null);
            } catch (InvalidJwtException | StringIndexOutOfBoundsException e){
                LOG.warn("Invalid JWT received in push data.");
                // Only the unsigned test push is plain base64; a dotted token is a JWT that failed
                if (messageData.contains(".")) {
                    callback.onComplete(null, null);
                    return;
                }
                // Reached only for undotted data. The decoded bytes use the platform default
                // charset, and only a notification that reports isTest is returned.
                byte[] decodedData = Base64.decode(messageData, Base64.DEFAULT);
                data = new String(decodedData);
                LOG.info(data);

                NotificationObject notificationObject = new NotificationObject(data);

                if(notificationObject.isTest()) {
                    callback.onComplete(notificationObject, null);
                    return;
                }

                callback.onComplete(null, null);
            }
        } else {
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.UNRECOGNIZED_REMOTE_NOTIFICATION));
        }
    }

    /**
     * Sends APPROVE to the URL in the push data's link model, using requestMethod as the method.
     * The callback gets null on success, or a server error tagged with the approve error code. The
     * push data must carry a link model.
     */
    void approveAuthentication(Context context, String requestMethod, PingOnePushData data, PingOne.PingOneSDKCallback callback) {
        LOG.info("Send approve authentication request triggered");

        UserActionRequest userActionRequest = new UserActionRequest(context);
        userActionRequest.setUrl(data.getPingOneLinksModel().getLinkModel().getUrl());
        userActionRequest.setUserAction(PingOneDataModel.USER_ACTION.APPROVE.name());
        userActionRequest.setMethod(requestMethod);
        NetworkClient.getInstance().request(context, userActionRequest, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {
                LOG.info("Approve authentication succeeded");
                callback.onComplete(null);
            }

            @Override
            public void onError(int statusCode, String message) {
                LOG.info("Approve authentication failed");
                callback.onComplete(ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_APPROVE.getCode(), message));
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.info("Approve authentication failed");
                callback.onComplete(ErrorFactory.createErrorFromThrowable(t));
            }
        });
    }

    /**
     * Mirrors approveAuthentication, but sends DENY, sets no method, and tags server errors with
     * the deny error code.
     */
    void denyAuthentication(Context context, PingOnePushData data, PingOne.PingOneSDKCallback callback) {
        LOG.info("Send deny authentication request triggered");

        UserActionRequest userActionRequest = new UserActionRequest(context);
        userActionRequest.setUrl(data.getPingOneLinksModel().getLinkModel().getUrl());
        userActionRequest.setUserAction(PingOneDataModel.USER_ACTION.DENY.name());
        NetworkClient.getInstance().request(context, userActionRequest, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                LOG.info("Deny authentication succeeded");
                callback.onComplete(null);
            }

            @Override
            public void onError(int statusCode, String message) {
                LOG.info("Deny authentication failed");
                callback.onComplete(ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_DENY.getCode(), message));
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.info("Deny authentication failed");
                callback.onComplete(ErrorFactory.createErrorFromThrowable(t));
            }
        });
    }

    /**
     * Extracts the pairing key from an ID token's payload. The outcomes are: no parseable payload
     * gives (null, null); no enrollment object gives a PAIRING_KEY error; a missing key with a
     * server error model gives SERVER_ERROR; a missing key without one gives PAIRING_KEY;
     * otherwise a PairingObject is returned.
     */
    void parsePairingToken(String idpIdToken, PingOne.PingOnePairingObjectCallback callback) {

        final String jwtPayload = JwtHelper.decodeJwtPayload(idpIdToken);
        final PingOneEnrollmentModel pingOneEnrollmentModel = new Gson().fromJson(jwtPayload, PingOneEnrollmentModel.class);

        // Gson returns null for a null or empty payload, so a token without claims ends here with
        // no error.
        if (pingOneEnrollmentModel == null) {
            LOG.info("No enrollment object in token");
            callback.onComplete(null, null);
            return;
        }

        if (pingOneEnrollmentModel.getPingOneEnrollment() == null) {
            LOG.info("No enrollment object in token");
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.PAIRING_KEY));
            return;
        }

        if (pingOneEnrollmentModel.getPingOneEnrollment().getPairingKey() == null) {
            LOG.info("No pairingKey in enrollment object in token");

            if (pingOneEnrollmentModel.getPingOneEnrollment().getErrorModel() != null) {
                final String internalErrorCode = ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_PROCESS_ID_TOKEN.getCode();
                final ServerErrorResponse errorModel = pingOneEnrollmentModel.getPingOneEnrollment().getErrorModel();

                // The SERVER_ERROR carries, in its userInfo map, the type SERVER, the internal
                // process-id-token code and the server's message.
                final PingOneSDKError error = ErrorFactory.createError(PingOneSDKErrorType.SERVER_ERROR);
                error.getUserInfo().put("type", "SERVER");
                error.getUserInfo().put("InternalErrorCode", internalErrorCode);
                error.getUserInfo().put("InternalError", errorModel.getMessage());

                callback.onComplete(null, error);
                return;
            }

            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.PAIRING_KEY));
            return;
        }

        final PairingObject pairingObject = new PairingObject(pingOneEnrollmentModel.getPingOneEnrollment().getPairingKey());
        callback.onComplete(pairingObject, null);
    }

    /**
     * Fetches the user and device list. The app callback gets the users first; the same response
     * then drives side effects. A cache-reset flag expires the posture cache, an OTP model
     * refreshes the secret or window, and the first device with a pending log request starts one
     * log upload.
     */
    void getDeviceInfo(Context context, PingOne.PingOneGetInfoCallback callback) {

        if (!SecurePreferences.getInstance().isPaired(context)) {

            LOG.info("flow=[GET_DEVICE_INFO] message=\"application inactive\"");
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED));
            return;
        }

        DevicesRequest request = new DevicesRequest(context);
        NetworkClient.getInstance().request(context, request, new ResponseCallback() {
            @Override
            public void onSuccess(final String response) {

                final DevicesResponse devicesResponse = new Gson().fromJson(response, DevicesResponse.class);
                callback.onComplete(devicesResponse.getUsers(), null);

                if(devicesResponse.isShouldResetCache()) {
                    // Setting the expiry to now makes the expiry test in shouldCheckAttestation
                    // pass (now - expiry >= 0). A fresh attestation then runs once the one-minute
                    // throttle allows it.
                    SecurePreferences.getInstance().setPostureExpiry(context, System.currentTimeMillis());
                }

                //update windowSize and secret if the response contains an OTP model
                if(devicesResponse.getOTPModel() != null) {

                    // A new secret is stored and checked at once with testOtp, which sets the TOTP
                    // state that getOneTimePasscode requires. With a blank secret, only the window
                    // size changes and the existing secret stays.
                    if(!StringUtils.isBlank(devicesResponse.getOTPModel().getSecret())) {
                        storeOtpSettings(context, devicesResponse.getOTPModel());
                        testOtp(context);
                    } else {
                        storeWindowSize(context, devicesResponse.getOTPModel());
                    }
                }
                for (PingOneDeviceModel pingOneDeviceModel : devicesResponse.getDevices()) {

                    // Only a log whose status equals "pending", ignoring case, starts an upload.
                    // The break stops at the first one, so each response starts at most one
                    // upload.
                    if (pingOneDeviceModel.getLog() != null && pingOneDeviceModel.getLog().getStatus().equalsIgnoreCase("pending")) {

                        sendLogs(context, (supportId, pingOneSendLogsError) -> {

                            if (pingOneSendLogsError != null) {
                                LOG.error("flow=[SEND_LOGS] message=\"Error sending logs: " + pingOneSendLogsError.getMessage() + "\"");
                            } else {
                                LOG.info("flow=[SEND_LOGS] message=\"logs sent\" supportId=" + supportId);
                            }
                        });

                        break;
                    }
                }
            }

            @Override
            public void onError(int statusCode, String message) {

                callback.onComplete(null, ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_GET_DEVICE_INFO.getCode(), message));
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onComplete(null, ErrorFactory.createErrorFromThrowable(t));
            }
        });
    }

    /**
     * Uploads the log files. Each file is decrypted into an in-memory ZIP entry, the archive is
     * hashed, a random support ID is made, and both go into a signed JWT header sent with the
     * archive. On success, the callback gets the support ID, the matching log files are deleted
     * and logging is configured again.
     */
    void sendLogs(Context context, PingOne.PingOneSendLogsCallback callback){

        if (!SecurePreferences.getInstance().isPaired(context)) {
            LOG.error("[flow=SEND_LOGS] message=\"device is not paired\"");
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED));
            return;
        }

        // Create a ZIP archive from the active and non active log files
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        // The archive is built entirely in memory. outStream holds the complete bytes only after
        // zipOutputStream.close() flushes the buffer and writes the ZIP directory, so hashing must
        // come after close.
        ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outStream));

        try {
            for (File f: listLogFiles(context)) {
                LOG.info("[flow=SEND_LOGS] [found file " + f.getPath() + "], [file_size=" + f.length() + "]");

                // Each entry is named after its log file with ".zip" appended, but holds the
                // decrypted file content.
                ZipEntry entry = new ZipEntry(f.getName() + ".zip");
                zipOutputStream.putNextEntry(entry);

                byte[] buffer = new byte[4096];
                int count;

                // Log files are stored encrypted; decrypt them with the stored key and IV
                String keyStoreAES = SecurePreferences.getInstance().getLoggingEncryptionKey(context);
                SecretKeySpec secretKey = null;
                if(keyStoreAES != null) {
                    // The key is decoded as unwrapped Base64 and the IV as default Base64. These
                    // decodings must match how the stored values were written.
                    byte[] encodedKey = Base64.decode(keyStoreAES, Base64.NO_WRAP);
                    secretKey = new SecretKeySpec(encodedKey, "AES");
                }

                String keyStoreIv = SecurePreferences.getInstance().getLoggingEncryptionKeyIv(context);
                byte[] iv = Base64.decode(keyStoreIv, Base64.DEFAULT);

                // CFB8 is a stream mode without padding, so the decrypted length equals the
                // ciphertext length and each file can be decrypted while it streams.
                Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));

                // The order of the layers matters: file bytes are first decoded from URL-safe
                // Base64, then decrypted. Try-with-resources closes each file before its ZIP entry
                // is closed.
                try (InputStream inStream = new CipherInputStream(new Base64InputStream(new FileInputStream(f), Base64.URL_SAFE), cipher)) {
                    while ((count = inStream.read(buffer)) != -1) {
                        zipOutputStream.write(buffer, 0, count);
                    }
                }
                zipOutputStream.closeEntry();
            }
            zipOutputStream.close();

        } catch (IOException e) {
            LOG.error("[flow=SEND_LOGS] Error in zip process", e);
            callback.onComplete(null, ErrorFactory.createErrorFromThrowable(e));
            return;
        } catch (NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchAlgorithmException e) {
            LOG.error("[flow=SEND_LOGS] Error in decrypt process", e);
            callback.onComplete(null, ErrorFactory.createErrorFromThrowable(e));
            return;
        }

        final String sha256Hex;
        try {
            sha256Hex = sha256Hex(outStream.toByteArray());
        } catch (NoSuchAlgorithmException e) {
            LOG.error("[flow=SEND_LOGS] message=\"error running hash function\"", e);
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.INTERNAL_ERROR));
            return;
        }

        SecureRandom rnd = new SecureRandom();
        // The support ID is a random number below one billion, zero-padded to nine digits. For
        // example, 42 becomes "000000042". It is returned to the caller to identify the upload.
        final String supportId = String.format(Locale.ENGLISH, "%09d", rnd.nextInt(1000000000));

        // Create SendLogsRequestHeader JWT token
        SendLogsRequestHeader sendLogsRequestHeader = new SendLogsRequestHeader();
        // The header binds the upload to this device: the archive hash, the support ID and the
        // stored fingerprint, device ID and installed-app ID.
        sendLogsRequestHeader.setSha256(sha256Hex);
        sendLogsRequestHeader.setSupportId(supportId);
        sendLogsRequestHeader.setFnp(SecurePreferences.getInstance().getMobileDeviceFp(context));
        sendLogsRequestHeader.setDvc(SecurePreferences.getInstance().getMobileDeviceId(context));
        sendLogsRequestHeader.setIss(SecurePreferences.getInstance().getInstalledAppId(context));

        String sendLogsRequestHeaderJwtToken;
        try {
            // A signing failure is reported as SERVER_ERROR, and nothing is uploaded.
            sendLogsRequestHeaderJwtToken = JwtHelper.sign(context, sendLogsRequestHeader.toJsonString());
        } catch (JoseException e) {
            LOG.error("[flow=SEND_LOGS] message=\"Error creating JWT from file header\"");
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.SERVER_ERROR));
            return;
        }

        NetworkClient.getInstance().uploadLogs(context, sendLogsRequestHeaderJwtToken, outStream, new ResponseCallback() {

            @Override
            public void onSuccess(String response) {

                // The caller is notified before the local files are deleted. Delete failures are
                // only logged, and the support ID is still returned.
                callback.onComplete(supportId, null);

                // Delete the uploaded log files and configure logging again
                for (File f: listLogFiles(context)) {
                    long fileSize = f.length();
                    if (f.delete()) {
                        LOG.info("[flow=SEND_LOGS] message=\"[deleted file " + f.getPath() + "], [file_size=" + fileSize + "]\"");
                    } else {
                        LOG.warn("[flow=SEND_LOGS] message=\"[could not delete file " + f.getPath() + "], [file_size=" + fileSize + "]\"");
                    }
                }
                LoggingConfigurer.configure(context);
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onComplete(null, ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_SEND_LOGS.getCode(), message));
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.error("[flow=SEND_LOGS] message=\"send logs failed\"", t);
                callback.onComplete(null, ErrorFactory.createErrorFromThrowable(t));
            }
        });
    }

    /**
     * Starts a throttled attestation check, then returns the MobilePayload JSON signed as a JWT,
     * or null if signing fails.
     */
    String generateMobilePayload(Context context){

        LOG.info("message=\"Generate Mobile Payload called\"");
        //execute safetyNet call
        checkAttestation(context);

        MobilePayload mobilePayload = new MobilePayload(context);
        try {
            LOG.debug("message=\"Generate Mobile Payload executed\" mobilePayload=" + mobilePayload.toJsonString());
            return JwtHelper.sign(context, mobilePayload.toJsonString());
        } catch (JoseException e) {
            LOG.error("Error creating mobile payload", e);
        }
        return null;
    }

    /**
     * Sends metadata only when its SHA-256 differs from the hash saved after the last successful
     * update. The callback always completes with null, even after server errors, transport
     * failures or a missing hash algorithm, so metadata problems never reach the caller.
     */
    void updateMetaData(Context context, @NonNull PingOne.PingOneSDKCallback callback) {

        LOG.info("Update metaData called");
        if (!SecurePreferences.getInstance().isPaired(context)) {
            LOG.info("Device is not paired. MetaData is not updated.");
            callback.onComplete(null);
            return;
        }

        final String mobileDeviceHash = SecurePreferences.getInstance().getMobileDeviceHash(context);

        MetaDataObject metaDataObject = new MetaDataObject(context);
        try {
            String newHashValue = sha256Hex(metaDataObject.toJsonString().getBytes(StandardCharsets.UTF_8));
            // A null stored hash never equals the computed hash, so the first call after pairing
            // always sends the metadata.
            if(!newHashValue.equals(mobileDeviceHash)){
                UpdateMetaDataRequest request = new UpdateMetaDataRequest(context);
                NetworkClient.getInstance().request(context, request, new ResponseCallback(){

                    @Override
                    public void onSuccess(String response) {
                        LOG.info("Update metadata succeeded");
                        // The new hash is saved only on success. After a failed update, the hashes
                        // still differ, so the next call retries.
                        SecurePreferences.getInstance().setMobileDeviceHash(context, newHashValue);
                        callback.onComplete(null);
                    }

                    @Override
                    public void onError(int statusCode, String message) {
                        LOG.warn("Failed to update metadata with code " + statusCode + " : "+ message);
                        callback.onComplete(null);
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        LOG.error("Error updating metaData", t);
                        callback.onComplete(null);
                    }
                });
            } else {
                callback.onComplete(null);
            }
        } catch (NoSuchAlgorithmException e) {
            callback.onComplete(null);
            e.printStackTrace();
        }
    }

    public void allowPushNotifications(Context context, boolean isAllowed) {
        LOG.info("flow=[UPDATE_METADATA] message=\"method called: allowPushNotifications with value " + isAllowed + "\"");

        // Returns early when the value is unchanged, so repeated calls with the same value neither
        // store anything nor start a metadata update.
        if (SecurePreferences.getInstance().isAllowNotifications(context) == isAllowed) {
            return;
        }

        SecurePreferences.getInstance().setAllowNotification(context, isAllowed);

        updateMetaData(context, error -> {

            if (error != null) {
                LOG.error("[flow=UPDATE_METADATA] message=\"update metadata failed\"");
            } else {
                LOG.info("[flow=UPDATE_METADATA] message=\"update metadata succeeded\"");
            }
        });
    }

    /**
     * Checks run in order: not paired, then a blank decrypted secret, then an unverified TOTP
     * state set by testOtp. The first failing check is reported. Otherwise the callback gets the
     * current code, its window end and the stored window size; a null TokenWindow completes with
     * (null, null).
     */
    public void getOneTimePasscode(Context context, PingOne.PingOneOneTimePasscodeCallback callback) {

        String secret = TotpGenerator.getInstance().getSecretWithDecryption(context);
        boolean totpState = SecurePreferences.getInstance().getTotpState(context);
        PingOneSDKError error = null;

        if (!SecurePreferences.getInstance().isPaired(context)) error = ErrorFactory.createError(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED);
        else if (StringUtils.isBlank(secret)) error = ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_SECRET_NOT_EXIST.getCode());
        else if (!totpState) error = ErrorFactory.createError(PingOneSDKErrorType.PASSCODE_NOT_VERIFIED);

        if (error != null) {
            LOG.info(error.getMessage());
            callback.onComplete(null, error);
        } else {
            OneTimePasscodeInfo info = null;
            try {
                TokenWindow tokenWindow = TotpGenerator.getInstance().getTotp(context);
                if (tokenWindow != null) {
                    info = new OneTimePasscodeInfo(tokenWindow.getValue(),
                            tokenWindow.getEnd(),
                            SecurePreferences.getInstance().getWindowSize(context));
                }

                callback.onComplete(info, null);

            } catch (TotpGenerator.NoEncryptedSecretException e) {
                LOG.info(e.getMessage());
                callback.onComplete(null, ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_SECRET_NOT_EXIST.getCode()));
            } catch (TotpGenerator.DecryptionException e) {
                LOG.info(e.getMessage());
                callback.onComplete(null, ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_DECRYPT_SECRET.getCode()));
            } catch (TotpGenerator.UriBuildException e) {
                LOG.info(e.getMessage());
                callback.onComplete(null, ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_GENERATE_OTP.getCode()));
            }
        }
    }

    /**
     * Checks a freshly stored secret by sending the current TOTP to the server. Only a completed
     * status marks the TOTP state true. Generation errors and server failures are only logged and
     * leave the state unchanged.
     */
    public void testOtp(Context context) {
        String totp = null;
        try {
            TokenWindow tokenWindow = TotpGenerator.getInstance().getTotp(context);
            if (tokenWindow != null) {
                totp = tokenWindow.getValue();
            }
        } catch (TotpGenerator.NoEncryptedSecretException e) {
            LOG.info(ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_SECRET_NOT_EXIST.getCode()).getMessage());
        } catch (TotpGenerator.DecryptionException e) {
            LOG.info(ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_DECRYPT_SECRET.getCode()).getMessage());
        } catch (Exception e) {
            LOG.info(ErrorFactory.createErrorWithCode(PingOneSDKErrorType.INTERNAL_ERROR, ErrorFactory.ErrorCode.ERROR_CANT_GENERATE_OTP.getCode()).getMessage());
        }

        // Without a code there is nothing to verify, so no request is sent.
        if (totp == null) {
            return;
        }

        TestOtpRequest testOtpRequest = new TestOtpRequest(context, totp, SecurePreferences.getInstance().getInstalledAppId(context));
        NetworkClient.getInstance().request(context, testOtpRequest, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                LOG.info("testOTP.onSuccess");
                AuthenticatorModel authenticatorModel = new Gson().fromJson(response, AuthenticatorModel.class);

                if (authenticatorModel != null) {

                    if (authenticatorModel.getStatus().equals(EnumAuthenticatorResponse.AuthenticatorStatus.completed)) {
                        SecurePreferences.getInstance().setTotpState(context, true);

                    } else {
                        LOG.info("testOTP.onSuccess.status.FAILED with error: " + authenticatorModel.getErrorMessage());
                    }
                }
            }

            @Override
            public void onError(int code, String s) {
                LOG.info("testOTP.onFailure with code: " + code);
            }

            @Override
            public void onFailure(Throwable t) {
                LOG.info(ErrorFactory.createErrorFromThrowable(t).getMessage());

            }
        });
    }

    /**
     * All of these must hold before attestation runs: none already in progress, a session auth key
     * set, the device paired, more than 60,000 ms since the last attestation time, and the posture
     * expiry reached. For example, 30,000 ms since the last attestation returns false; 90,000 ms
     * with the expiry 1 ms in the past returns true.
     */
    boolean shouldCheckAttestation(Context context) {
        if (DeviceAttestor.getInstance().isAttesting()) {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"another thread is running the flow, exit\"");
            return false;
        }

        if (StringUtils.isBlank(SecurePreferences.getInstance().getSessionAuthKey(context))) {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"safetyNet api key is not set\"");
            return false;
        }

        if (!SecurePreferences.getInstance().isPaired(context)) {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"device not paired\"");
            return false;
        }

        //skip if an attestation call was made within the last minute
        if (System.currentTimeMillis() - SecurePreferences.getInstance().getSafetyNetLastTime(context) <= 60000) {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"internal cache is valid\"");
            return false;
        }

        LOG.info("flow=[CHECK_ATTESTATION] message=\"checking posture cache\"");
        // True once the current time reaches the stored expiry, with a difference of zero counting
        // as reached. AttestationCallback stores the server's timestamp here, and getDeviceInfo
        // can reset it to now.
        return System.currentTimeMillis() - SecurePreferences.getInstance().getPostureExpiry(context) >= 0;
    }

    /**
     * When the preconditions hold, requests attestation. Its result is posted with the nonce in
     * unwrapped Base64, and AttestationCallback stores the returned posture expiry.
     */
    void checkAttestation(Context context) {

        if (shouldCheckAttestation(context)) {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"triggering safetyNet request\"");

            DeviceAttestor.getInstance().attest(context, (posture, nonce) -> {
                DevicePostureRequest devicePostureRequest = new DevicePostureRequest(context);
                devicePostureRequest.setPosture(posture);
                devicePostureRequest.setNonce(Base64.encodeToString(nonce, Base64.NO_WRAP));

                NetworkClient.getInstance().request(context, devicePostureRequest, new AttestationCallback(this, context));
            });
        } else {
            LOG.info("flow=[CHECK_ATTESTATION] message=\"triggering preconditions not met\"");
        }

    }

    /**
     * Claims an authentication code for a paired device. The server response is parsed into
     * ClaimAuthenticationCodeResponse and passed straight to the callback; errors are tagged with
     * the authentication error code.
     */
    void startAuthentication(Context context, String authenticationCode, PingOne.PingOneAuthenticationCallback callback) {

        LOG.info("flow=[AUTHENTICATION_FLOW] message=\"Start authentication\" authCode=" + authenticationCode);

        if(!SecurePreferences.getInstance().isPaired(context)) {
            LOG.info("flow=[AUTHENTICATION_FLOW] message=\"Device is not paired\"");
            callback.onComplete(null, ErrorFactory.createError(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED));
            return;
        }

        NetworkClient.getInstance().request(context, new ClaimAuthenticationCodeRequest(context, authenticationCode), new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                callback.onComplete(new Gson().fromJson(response, ClaimAuthenticationCodeResponse.class), null);
            }

            @Override
            public void onError(int statusCode, String message) {
                callback.onComplete(null, ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_AUTHENTICATION.getCode(), message));
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onComplete(null, ErrorFactory.createErrorFromThrowable(t));
            }
        });
    }
}
