package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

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

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import errors.ErrorFactory;

/**
 * The rules, branches and error paths the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowRulesTest extends SdkTestBase {

    private Reply<NotificationObject> handle(RemoteMessage message) throws Exception {
        Reply<NotificationObject> reply = new Reply<>();
        PingOne.handleRemoteMessage(context, message, reply::set);
        return reply.await();
    }

    @Test
    public void refusesAPairingKeyOfAnotherDataCenter() throws Exception {
        pair();

        Reply<PairingInfo> reply = startPairing("02" + server.issuePairingKey().substring(2));

        assertEquals(PingOneSDKErrorType.PAIRING_KEY_DATA_CENTER_MISMATCH, reply.error.getType());
    }

    @Test
    public void reportsServerErrorStatusesAsServerErrors() throws Exception {
        Reply<PairingInfo> pairing = startPairing("01999999999999");
        assertEquals(PingOneSDKErrorType.SERVER_ERROR, pairing.error.getType());
        assertEquals(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_PAIRING.getCode(), pairing.error.getUserInfo().get("InternalErrorCode"));
        assertFalse(SecurePreferences.getInstance().isPaired(context));

        pair();
        Reply<ClaimAuthenticationCodeResponse> claim = new Reply<>();
        PingOne.startAuthentication(context, "not-issued", claim::set);
        assertEquals(PingOneSDKErrorType.SERVER_ERROR, claim.await().error.getType());
        assertEquals(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_AUTHENTICATION.getCode(), claim.error.getUserInfo().get("InternalErrorCode"));
    }

    @Test
    public void sendsTheSafetyNetPostureWhenPairingWithItsKey() throws Exception {
        SecurePreferences.getInstance().setSessionAuthKey(context, "safetynet-api-key");

        pair();

        JsonObject posture = server.lastReceived("/pairings/.*").getAsJsonObject("devicePosture");
        assertEquals("safetynet", posture.getAsJsonObject("posture").get("type").getAsString());
        assertEquals(context.getPackageName(), posture.get("apkPackageName").getAsString());
        assertEquals(1, posture.getAsJsonArray("apkCertificateDigestSha256").size());
    }

    @Test
    public void fallsBackToTheAndroidPostureWhenAttestationFails() throws Exception {
        SecurePreferences.getInstance().setSessionAuthKey(context, "safetynet-api-key");
        SafetyNet.setFailureStatus(CommonStatusCodes.TIMEOUT);

        pair();

        JsonObject posture = server.lastReceived("/pairings/.*").getAsJsonObject("devicePosture").getAsJsonObject("posture");
        assertEquals("android", posture.get("type").getAsString());
        assertEquals("{}", posture.get("data").getAsString());
    }

    @Test
    public void handlesTheUnsignedTestPushAndRefusesOtherMessages() throws Exception {
        String testPush = Base64.encodeToString("{\"type\":\"test\"}".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        Reply<NotificationObject> test = handle(new RemoteMessage(Collections.singletonMap("PingOne", testPush)));
        assertNull(test.error);
        assertTrue(test.value.isTest());

        Reply<NotificationObject> other = handle(new RemoteMessage(Collections.singletonMap("other", "data")));
        assertNull(other.value);
        assertEquals(PingOneSDKErrorType.UNRECOGNIZED_REMOTE_NOTIFICATION, other.error.getType());
    }

    @Test
    public void dropsAPushWithNoServerKeyStoredOrWhoseSignatureDoesNotVerify() throws Exception {
        Reply<NotificationObject> unpaired = handle(new RemoteMessage(Collections.singletonMap("PingOne", server.push("authentication"))));
        assertNull(unpaired.value);
        assertNull(unpaired.error);

        pair();
        String[] signed = server.push("authentication").split("\\.");
        String altered = signed[0] + "." + server.push("dry").split("\\.")[1] + "." + signed[2];

        Reply<NotificationObject> reply = handle(new RemoteMessage(Collections.singletonMap("PingOne", altered)));
        assertNull(reply.value);
        assertNull(reply.error);
    }

    @Test
    public void approvesAnExtraVerificationPushSilently() throws Exception {
        pair();

        Reply<NotificationObject> reply = handle(new RemoteMessage(Collections.singletonMap("PingOne", server.push("extra_verification"))));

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
    public void reportsNoEnrollmentForATokenThatIsNoJwt() throws Exception {
        Reply<PairingObject> reply = new Reply<>();
        PingOne.parsePairingToken("not a token", reply::set);

        assertNull(reply.await().value);
        assertNull(reply.error);
    }
}
