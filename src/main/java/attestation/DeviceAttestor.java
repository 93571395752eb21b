/*
 * Runs a SafetyNet attestation for the device and reports the outcome to an AttestationCallback as
 * a DevicePosture. attest builds a fresh nonce, checks Google Play services and calls the
 * SafetyNet client. Success yields a SAFETY_NET posture carrying the JWS result; missing Play
 * services or a failure yields an ANDROID posture. A network error triggers one retry with a new
 * nonce, and only that retry then reports. The shared instance holds the attesting flag and the
 * start time of the attempt, which buildMetadata reads to time the call.
 */
package attestation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.DeviceInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.SecurePreferences;
import com.teltatec.pingidsdkv2.safetynet.DevicePosture;
import com.teltatec.pingidsdkv2.safetynet.DevicePostureMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceAttestor {
    private static final Logger logger = LoggerFactory.getLogger(DeviceAttestor.class);
    /**
     * Created on the first getInstance call; every caller then shares it, and with it the
     * attesting flag and the attempt time.
     */
    private static DeviceAttestor instance;
    /**
     * Set only by attest, not by the retry, so after a retry the metadata's safetyNetTimer still
     * counts from the first attempt.
     */
    private long lastAttemptMillis;
    /**
     * True from the start of attest until just before the handler is called; every reporting path
     * clears it first, so isAttesting reads false inside the callback.
     */
    private boolean attesting = false;

    private DeviceAttestor() {
    }


    public static DeviceAttestor getInstance() {
        if (instance == null) {
            instance = new DeviceAttestor();
        }
        return instance;
    }

    /**
     * @return SHA-256 of the timestamp, SHA-256 of the device id and 16 random bytes
     */
    private byte[] buildNonce(long timestamp, Context context) {
        // Normally returns 80 bytes: 32 from hashing the 8-byte big-endian timestamp, 32 from
        // hashing the UTF-8 device id, and 16 random bytes. If an exception stops the writes, the
        // bytes written so far are returned, so the nonce can be shorter or empty.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try {

            byte[] clockData = longToBytes(timestamp);

            byte[] clockDataHash = MessageDigest.getInstance("SHA-256").digest(clockData);
            data.write(clockDataHash);
            String deviceId = DeviceInfo.getDeviceId(context);
            byte[] deviceFp = MessageDigest.getInstance("SHA-256").digest(deviceId.getBytes(StandardCharsets.UTF_8));
            data.write(deviceFp);

            byte[] random = new byte[16];
            // The random part makes two nonces built in the same millisecond for the same device
            // differ.
            new SecureRandom().nextBytes(random);
            data.write(random);


        } catch (NoSuchAlgorithmException | IOException e) {
            e.printStackTrace();
        }
        return data.toByteArray();
    }

    /**
     * Writes x most significant byte first. For example, x = 258 (0x0102) gives six zero bytes
     * followed by 0x01 and 0x02.
     */
    private byte[] longToBytes(long x) {
        byte[] buffer = new byte[8];
        buffer[0] = (byte) ((x >> 56) & 0xFF);
        buffer[1] = (byte) ((x >> 48) & 0xFF);
        buffer[2] = (byte) ((x >> 40) & 0xFF);
        buffer[3] = (byte) ((x >> 32) & 0xFF);
        buffer[4] = (byte) ((x >> 24) & 0xFF);
        buffer[5] = (byte) ((x >> 16) & 0xFF);
        buffer[6] = (byte) ((x >> 8) & 0xFF);
        buffer[7] = (byte) (x & 0xFF);
        return buffer;
    }

    /**
     * Each call starts a new attempt and overwrites lastAttemptMillis. On each path shown, the
     * handler is called once, either synchronously when Play services are missing or later from a
     * Tasks listener.
     */
    public void attest(final Context context, final AttestationCallback handler) {
        attesting = true;
        lastAttemptMillis = System.currentTimeMillis();
        // Final so that both listeners can hand the same bytes to the handler alongside the
        // posture.
        final byte[] nonce = buildNonce(lastAttemptMillis, context);

        // 13000000 is passed as the minimum Play services APK version. Any result other than
        // SUCCESS, such as missing or outdated services, takes the else branch.
        final boolean playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context, 13000000) == ConnectionResult.SUCCESS;
        if (playServicesAvailable) {
            // The second argument is the API key that SafetyNet's attest expects; here it is read
            // from SecurePreferences as the session auth key.
            SafetyNet.getClient(context).attest(nonce, SecurePreferences.getInstance().getSessionAuthKey(context))
                    .addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                        @Override
                        public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                            onAttestationSuccess(context, nonce, handler, attestationResponse);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Remains UNKNOWN for non-ApiException failures and for the
                            // SIGN_IN_REQUIRED and DEVELOPER_ERROR codes, which only log.
                            AttestationError error = AttestationError.UNKNOWN;
                            //APIError
                            if (e instanceof ApiException) {
                                ApiException apie = (ApiException) e;
                                switch (apie.getStatusCode()) {
                                    case CommonStatusCodes.SIGN_IN_REQUIRED: {
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net unknown source\" ", e);
                                        break;
                                    }

                                    case CommonStatusCodes.DEVELOPER_ERROR: {
                                        logger.error("Developer error ", e);
                                        break;
                                    }

                                    case CommonStatusCodes.TIMEOUT:
                                        error = AttestationError.TIMEOUT;
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net timeout\" ", e);
                                        break;

                                    case CommonStatusCodes.API_NOT_CONNECTED: {
                                        error = AttestationError.API_NOT_CONNECTED;
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net api not connected\" ", e);
                                        break;
                                    }
                                    // Returns before the shared reporting below, so attesting
                                    // stays true until the retry's listener reports.
                                    case CommonStatusCodes.NETWORK_ERROR: {
                                        // the retry reports the result to the handler
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net network error\" ", e);
                                        retryAttestation(context, handler);
                                        return;
                                    }
                                    case CommonStatusCodes.INTERNAL_ERROR: {
                                        error = AttestationError.ERROR;
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net api error\" ", e);
                                        break;
                                    }
                                    case CommonStatusCodes.ERROR: {
                                        error = AttestationError.ERROR;
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net api error\" ", e);
                                        break;
                                    }
                                    // Any status code not listed above maps to ERROR.
                                    default: {
                                        error = AttestationError.ERROR;
                                        logger.error("flow=[CHECK_ATTESTATION] message=\"safety net unexpected error\" ", e);
                                    }
                                }

                                // Reports exactly once with the error the switch chose, clearing
                                // the flag before the callback runs.
                                if(apie.getStatusCode() != CommonStatusCodes.NETWORK_ERROR){
                                    attesting = false;
                                    DevicePosture posture = buildPosture(context, PostureType.ANDROID, error, nonce, null);
                                    handler.onResult(posture, nonce);
                                }



                            }else {
                                // Exceptions other than ApiException carry no status code, so they
                                // are reported with the initial UNKNOWN.
                                logger.error("flow=[CHECK_ATTESTATION] message=\"unexpected error\" ", e);
                                attesting = false;
                                DevicePosture posture = buildPosture(context, PostureType.ANDROID, error, nonce, null);
                                handler.onResult(posture, nonce);
                            }
                        }
                    });
        } else {
            // Reported synchronously, before attest returns, because no SafetyNet call is made.
            attesting = false;
            logger.error("flow=[CHECK_ATTESTATION] message=\"Google Play Service unavailable\"");
            DevicePosture posture = buildPosture(context, PostureType.ANDROID, AttestationError.PLAY_SERVICES_UNAVAILABLE, nonce, null);
            handler.onResult(posture, nonce);
        }

    }

    /**
     * Builds its own nonce from the current time but leaves lastAttemptMillis unchanged. Its
     * failure listener does not retry again: any exception is reported as NETWORK_ERROR whatever
     * its status code.
     */
    private void retryAttestation(final Context context, final AttestationCallback handler) {

        final long now = System.currentTimeMillis();
        final byte[] nonce = buildNonce(now, context);
        SafetyNet.getClient(context).attest(nonce, SecurePreferences.getInstance().getSessionAuthKey(context))
                .addOnSuccessListener(
                        new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                            @Override
                            public void onSuccess(SafetyNetApi.AttestationResponse response) {
                                onRetrySuccess(context, nonce, handler, response);
                            }
                        })
                .addOnFailureListener(
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                attesting = false;
                                logger.error("flow=[CHECK_ATTESTATION] message=\"safety net api error on retry\" ", e);
                                DevicePosture posture = buildPosture(context, PostureType.ANDROID, AttestationError.NETWORK_ERROR, nonce, null);
                                handler.onResult(posture, nonce);
                            }
                        });

    }

    /**
     * Matches onAttestationSuccess apart from the log line: it stores the success time, clears the
     * flag and reports a SAFETY_NET posture with the retry's nonce.
     */
    private void onRetrySuccess(Context context, byte[] nonce, AttestationCallback handler, SafetyNetApi.AttestationResponse result) {
        logger.info("flow=[CHECK_ATTESTATION] message=\"safety net success on retry\"");

        SecurePreferences.getInstance().setSafetyNetLastTime(context, System.currentTimeMillis());
        attesting = false;
        DevicePosture posture = buildPosture(context, PostureType.SAFETY_NET, null, nonce, result);
        handler.onResult(posture, nonce);
    }

    /**
     * ANDROID needs a non-null error and SAFETY_NET needs a non-null result. The asserts check
     * this only when Java assertions are enabled; otherwise a null result throws at getJwsResult.
     */
    private DevicePosture buildPosture(Context context, PostureType postureType, @Nullable AttestationError error, byte[] nonce, @Nullable SafetyNetApi.AttestationResponse result) {
        switch (postureType) {

            case ANDROID:
                assert error != null;
                DevicePosture posture = new DevicePosture();
                posture.setType(PostureType.ANDROID.getValue());
                AndroidPostureInfo androidPostureInfo = new AndroidPostureInfo();
                // The ANDROID data is therefore the same JSON string on every call, and only the
                // metadata varies.
                String jsonStr = new Gson().toJson(androidPostureInfo);
                posture.setData(jsonStr);
                posture.setMetadata(buildMetadata(context));
                return posture;
            case SAFETY_NET:
                assert result != null;
                DevicePosture sntPosture = new DevicePosture();
                sntPosture.setType(PostureType.SAFETY_NET.getValue());
                // The data is SafetyNet's signed JWS string, passed through unparsed.
                sntPosture.setData(result.getJwsResult());
                sntPosture.setMetadata(buildMetadata(context));
                return sntPosture;
        }

        // Reached only if a PostureType constant without a case is added, since both current
        // constants return above.
        return null;
    }

    /**
     * safetyNetTimer is the number of seconds since lastAttemptMillis as a float; for example,
     * 2500 ms gives 2.5.
     */
    private DevicePostureMetadata buildMetadata(Context context) {
        DevicePostureMetadata pm = new DevicePostureMetadata();
        //Seconds
        float timeToSafetyNet = (System.currentTimeMillis() - lastAttemptMillis) / 1000f;
        pm.setSafetyNetTimer(timeToSafetyNet);

        final SecurePreferences securePreferences = SecurePreferences.getInstance();
        long lastAttemptTime = securePreferences.getSafetyNetLastTime(context);
        int deltaInMinutes;
        // A stored value of 0 means no success time was ever saved, so the delta is reported as 0
        // rather than as minutes since the epoch.
        if (lastAttemptTime == 0) {
            deltaInMinutes = 0;
        } else {
            // Integer division truncates: 150000 ms gives 2 minutes, and anything under 60000 ms
            // gives 0.
            deltaInMinutes = (int) ((System.currentTimeMillis() - lastAttemptTime) / 1000 / 60);
        }
        pm.setDetectionDelta(deltaInMinutes);
        return pm;
    }

    /**
     * Handles the first attempt's success with the nonce that attest built.
     */
    private void onAttestationSuccess(Context context, byte[] nonce, AttestationCallback handler, SafetyNetApi.AttestationResponse result) {

        // The time is stored before buildPosture runs, so buildMetadata reads this new value when
        // it computes detectionDelta.
        SecurePreferences.getInstance().setSafetyNetLastTime(context, System.currentTimeMillis());
        attesting = false;
        DevicePosture posture = buildPosture(context, PostureType.SAFETY_NET, null, nonce, result);
        handler.onResult(posture, nonce);
    }

    /**
     * True from the start of attest until the handler is about to be called for that attempt.
     */
    public boolean isAttesting() {
        return attesting;
    }

}
