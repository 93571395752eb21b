/*
 * Drives PingOne's public calls into their refusals and fallbacks, one rule per test. Each test
 * sets up state through SdkTestBase: pair(), fields of the AuthServer, or the SDK's raw shared
 * preferences. It then makes a single call and blocks on a Reply until the callback fires. Finally
 * it checks the reported PingOneSDKErrorType and InternalErrorCode, or the last JSON body the
 * server received on a path pattern.
 */
package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.teltatec.pingidsdkv2.communication.beans.ClaimAuthenticationCodeResponse;
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType;
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import errors.ErrorFactory;

/**
 * The rules, branches and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest extends SdkTestBase {

    /**
     * await() returns only once the handler calls back, so a silently dropped push shows up as a
     * Reply with both value and error null. A handler that never calls back fails on the timeout.
     */
    private Reply<NotificationObject> handle(RemoteMessage message) throws Exception {
        Reply<NotificationObject> reply = new Reply<>();
        PingOne.handleRemoteMessage(context, message, reply::set);
        return reply.await();
    }

    @Test
    public void refusesAPairingKeyOfAnotherDataCenter() throws Exception {
        pair();

        // Keeps a freshly issued key but swaps its first two characters for "02". A normal pairing
        // stores "01" as the data center, so this prefix is what must be refused.
        Reply<PairingInfo> reply = startPairing("02" + server.issuePairingKey().substring(2));

        assertEquals(PingOneSDKErrorType.PAIRING_KEY_DATA_CENTER_MISMATCH, reply.error.getType());
    }

    @Test
    public void reportsServerErrorStatusesAsServerErrors() throws Exception {
        // These are digits the server never issued. The server's error status must surface as
        // SERVER_ERROR with the pairing-specific InternalErrorCode, and the device must stay
        // unpaired.
        Reply<PairingInfo> pairing = startPairing("01999999999999");
        assertEquals(PingOneSDKErrorType.SERVER_ERROR, pairing.error.getType());
        assertEquals(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_PAIRING.getCode(), pairing.error.getUserInfo().get("InternalErrorCode"));
        assertFalse(SecurePreferences.getInstance().isPaired(context));

        // Pairing first lets the claim reach the server, which refuses a code it never issued.
        pair();
        Reply<ClaimAuthenticationCodeResponse> claim = new Reply<>();
        PingOne.startAuthentication(context, "not-issued", claim::set);
        assertEquals(PingOneSDKErrorType.SERVER_ERROR, claim.await().error.getType());
        assertEquals(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_AUTHENTICATION.getCode(), claim.error.getUserInfo().get("InternalErrorCode"));

        // Makes the server answer the device-info request with status 503 and no body. Across the
        // three InternalErrorCode checks, one kind of server failure gets a separate code per
        // flow.
        server.bodilessStatus = 503;
        Reply<JsonObject> info = new Reply<>();
        PingOne.getDeviceInfo(context, info::set);
        assertEquals(PingOneSDKErrorType.SERVER_ERROR, info.await().error.getType());
        assertEquals(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_GET_DEVICE_INFO.getCode(), info.error.getUserInfo().get("InternalErrorCode"));
    }

    @Test
    public void pairsAnAppThatDeclaresNoLabelOrVersionName() throws Exception {
        context.getApplicationInfo().nonLocalizedLabel = null;
        // With both the label and the version name nulled, pairing must fall back to the package
        // name as the app name and "NA" as the version.
        Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = null;

        pair();

        JsonObject app = server.lastReceived("/pairings").getAsJsonObject("metadata").getAsJsonObject("application");
        assertEquals(context.getPackageName(), app.get("name").getAsString());
        assertEquals("NA", app.get("version").getAsString());
    }

    @Test
    public void sendsTheSafetyNetPostureWhenPairingWithItsKey() throws Exception {
        SecurePreferences.getInstance().setSessionAuthKey(context, "safetynet-api-key");

        pair();

        // The posture travels in a request on a path under /pairings/, not in the /pairings body.
        // It carries exactly one SHA-256 certificate digest.
        JsonObject posture = server.lastReceived("/pairings/.*").getAsJsonObject("devicePosture");
        assertEquals("safetynet", posture.getAsJsonObject("posture").get("type").getAsString());
        assertEquals(context.getPackageName(), posture.get("apkPackageName").getAsString());
        assertEquals(1, posture.getAsJsonArray("apkCertificateDigestSha256").size());
    }

    @Test
    public void fallsBackToTheAndroidPostureWhenAttestationFails() throws Exception {
        SecurePreferences.getInstance().setSessionAuthKey(context, "safetynet-api-key");
        // Both an ApiException with a status and a plain exception must fall back. setFailure
        // stays in force for every pair() in this loop until the base setup clears it.
        for (Exception failure : new Exception[]{new ApiException(CommonStatusCodes.TIMEOUT), new IllegalStateException("no attestation")}) {
            SafetyNet.setFailure(failure);

            pair();

            JsonObject posture = server.lastReceived("/pairings/.*").getAsJsonObject("devicePosture").getAsJsonObject("posture");
            assertEquals("android", posture.get("type").getAsString());
            // The posture data is the string "{}", not a JSON object, which getAsString would
            // reject by throwing.
            assertEquals("{}", posture.get("data").getAsString());
        }
    }

    @Test
    public void handlesTheUnsignedTestPushAndRefusesOtherMessages() throws Exception {
        String testPush = Base64.encodeToString("{\"type\":\"test\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        Reply<NotificationObject> test = handle(new RemoteMessage(Collections.singletonMap("PingOne", testPush)));
        assertNull(test.error);
        assertTrue(test.value.isTest());

        // A message without the "PingOne" key is reported as an error, unlike a push with a bad
        // signature below, which is dropped without one.
        Reply<NotificationObject> other = handle(new RemoteMessage(Collections.singletonMap("other", "data")));
        assertNull(other.value);
        assertEquals(PingOneSDKErrorType.UNRECOGNIZED_REMOTE_NOTIFICATION, other.error.getType());
    }

    @Test
    public void dropsAPushWithNoServerKeyStoredOrThatDoesNotVerify() throws Exception {
        // Unpaired, no server key is stored, so even a properly signed push is dropped.
        Reply<NotificationObject> unpaired = handle(new RemoteMessage(Collections.singletonMap("PingOne", server.push("authentication"))));
        assertNull(unpaired.value);
        assertNull(unpaired.error);

        pair();
        String[] signed = server.push("authentication").split("\\.");
        // Joins an authentication push's header and signature to a "dry" push's payload. Every
        // part is well formed, but the signature no longer matches.
        String altered = signed[0] + "." + server.push("dry").split("\\.")[1] + "." + signed[2];

        Reply<NotificationObject> reply = handle(new RemoteMessage(Collections.singletonMap("PingOne", altered)));
        assertNull(reply.value);
        assertNull(reply.error);

        Reply<NotificationObject> unsigned = handle(new RemoteMessage(Collections.singletonMap("PingOne", signed[0] + "." + signed[1])));
        assertNull(unsigned.value);
        assertNull(unsigned.error);
    }

    @Test
    public void approvesAnExtraVerificationPushSilently() throws Exception {
        pair();

        Reply<NotificationObject> reply = handle(new RemoteMessage(Collections.singletonMap("PingOne", server.push("extra_verification"))));

        // No notification reaches the app. The SDK approves on its own after the callback, so the
        // test polls until the approval arrives.
        assertNull(reply.value);
        waitFor(() -> server.lastReceived("/authentications/.*") != null);
        JsonObject action = server.lastReceived("/authentications/.*");
        assertEquals("APPROVE", action.get("action").getAsString());
        assertEquals("extra_verification", action.get("method").getAsString());
    }

    @Test
    public void refusesThePasscodeBeforePairing() throws Exception {
        Reply<OneTimePasscodeInfo> reply = new Reply<>();
        PingOne.getOneTimePasscode(context, reply::set);

        assertEquals(PingOneSDKErrorType.DEVICE_IS_NOT_PAIRED, reply.await().error.getType());
    }

    @Test
    public void reportsATokenThatIsNoJwtOrCarriesNoPairingKey() throws Exception {
        Reply<PairingObject> reply = new Reply<>();
        // A string that is not a JWT gives neither value nor error. Below, a signed token with an
        // enrollment status but no pairing key reports PAIRING_KEY.
        PingOne.parsePairingToken("not a token", reply::set);

        assertNull(reply.await().value);
        assertNull(reply.error);

        JsonObject enrollment = new JsonObject();
        enrollment.addProperty("status", "PENDING");
        JsonObject claims = new JsonObject();
        claims.add("p1.enrollment", enrollment);
        Reply<PairingObject> keyless = new Reply<>();
        PingOne.parsePairingToken(server.sign(claims), keyless::set);

        assertNull(keyless.await().value);
        assertEquals(PingOneSDKErrorType.PAIRING_KEY, keyless.error.getType());
    }

    @Test
    public void refusesToSendLogsItCannotDecrypt() throws Exception {
        pair();
        // Counts uploads so far, then deletes the stored logging key straight from the SDK's
        // preferences file. The call must fail, and the count must not grow.
        int uploads = server.logUploads.size();
        context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit().remove("logging_encryption_key").commit();

        Reply<String> reply = new Reply<>();
        PingOne.sendLogs(context, reply::set);

        assertNull(reply.await().value);
        assertEquals(PingOneSDKErrorType.INTERNAL_ERROR, reply.error.getType());
        assertEquals(uploads, server.logUploads.size());
    }
}
