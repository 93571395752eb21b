/*
 * Runs the SDK's jobs end to end: pairing by key or ID token, receiving and answering pushes,
 * passcodes, device info, logs, the mobile payload, push permission, FCM tokens and code
 * authentication. Most tests pair first, call one PingOne method and await its Reply. They then
 * check SecurePreferences or the JSON the AuthServer recorded for a path pattern. Work the SDK
 * finishes after its callback is checked with waitFor.
 */
package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatec.pingidsdkv2.communication.beans.ClaimAuthenticationCodeResponse;
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;
import com.teltatec.pingidsdkv2.types.OneTimePasscodeInfo;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import org.jose4j.jws.JsonWebSignature;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.ZipInputStream;

import keystore.KeyManager;
import standin.AuthServer;

/**
 * One test for each job the SDK offers, through PingOne as an app calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class PingOneTest extends SdkTestBase {

    /**
     * Delivers a push the server signed, under the "PingOne" data key, and returns only the value.
     * Callers pair first so that the signature verifies.
     */
    private NotificationObject receivePush(String type) throws Exception {
        Reply<NotificationObject> reply = new Reply<>();
        PingOne.handleRemoteMessage(context, new RemoteMessage(Collections.singletonMap("PingOne", server.push(type))), reply::set);
        return reply.await().value;
    }

    @Test
    public void pairsWithAPairingKey() throws Exception {
        Reply<PairingInfo> reply = startPairing(server.issuePairingKey());

        assertNull(reply.error);
        // A completed pairing reports its first authenticator as completed, turns TOTP on and
        // stores the key's "01" prefix as the data center.
        assertEquals(EnumAuthenticatorResponse.AuthenticatorStatus.completed,
                reply.value.getAuthenticators().get(0).getStatus());
        assertTrue(SecurePreferences.getInstance().isPaired(context));
        assertTrue(SecurePreferences.getInstance().getTotpState(context));
        assertEquals("01", SecurePreferences.getInstance().getDataCenter(context));
    }

    @Test
    public void pairsFromAnIdToken() throws Exception {
        Reply<PairingObject> parsed = new Reply<>();
        PingOne.parsePairingToken(server.issueIdToken(), parsed::set);
        assertNull(parsed.await().error);

        Reply<PairingInfo> paired = new Reply<>();
        // Pairing takes two steps: the token is parsed first, and the device pairs through approve
        // on the parsed PairingObject.
        parsed.value.approve(context, paired::set);

        assertNull(paired.await().error);
        assertTrue(SecurePreferences.getInstance().isPaired(context));
    }

    @Test
    public void handlesASignedPush() throws Exception {
        pair();

        NotificationObject notification = receivePush("authentication");

        assertEquals("authentication", notification.getPushType());
        assertFalse(notification.isTest());
    }

    @Test
    public void approvesASignIn() throws Exception {
        pair();
        NotificationObject notification = receivePush("authentication");

        Reply<Void> reply = new Reply<>();
        // approve reports only an error, so the lambda adapts it to Reply.set. The "user" passed
        // here must come back as the method of the APPROVE action the server receives.
        notification.approve(context, "user", error -> reply.set(null, error));

        assertNull(reply.await().error);
        JsonObject action = server.lastReceived("/authentications/.*");
        assertEquals("APPROVE", action.get("action").getAsString());
        assertEquals("user", action.get("method").getAsString());
    }

    @Test
    public void deniesASignIn() throws Exception {
        pair();
        NotificationObject notification = receivePush("authentication");

        Reply<Void> reply = new Reply<>();
        notification.deny(context, error -> reply.set(null, error));

        assertNull(reply.await().error);
        assertEquals("DENY", server.lastReceived("/authentications/.*").get("action").getAsString());
    }

    @Test
    public void givesTheOneTimePasscode() throws Exception {
        pair();

        Reply<OneTimePasscodeInfo> reply = new Reply<>();
        PingOne.getOneTimePasscode(context, reply::set);

        assertNull(reply.await().error);
        // The passcode has six digits over a 30-second window. validUntil is in seconds, hence the
        // factor of 1000 before comparing it with the millisecond clock.
        assertTrue(reply.value.getPasscode().matches("\\d{6}"));
        assertEquals(30, reply.value.getTimeWindowSize());
        assertTrue(reply.value.getValidUntil() * 1000 > System.currentTimeMillis());
    }

    @Test
    public void getsDeviceInfoAndActsOnIt() throws Exception {
        pair();
        // Sets up three things for the device-info reply to act on: TOTP turned off locally, a
        // server request for logs and an invalidated posture. The SDK handles them after its
        // callback, so the checks below poll for TOTP back on and for a new upload before reading
        // the posture expiry.
        SecurePreferences.getInstance().setTotpState(context, false);
        server.requestLogs = true;
        server.invalidatePosture = true;
        int uploads = server.logUploads.size();

        Reply<JsonObject> reply = new Reply<>();
        PingOne.getDeviceInfo(context, reply::set);

        assertNull(reply.await().error);
        assertEquals(SecurePreferences.getInstance().getMobileDeviceId(context), reply.value.get("mobileDeviceId").getAsString());
        waitFor(() -> SecurePreferences.getInstance().getTotpState(context));
        waitFor(() -> server.logUploads.size() > uploads);
        assertTrue(SecurePreferences.getInstance().getPostureExpiry(context) > 0);
    }

    @Test
    public void sendsTheLogsDecrypted() throws Exception {
        pair();

        Reply<String> reply = new Reply<>();
        PingOne.sendLogs(context, reply::set);

        assertNull(reply.await().error);
        // The newest upload holds the support ID the callback returned. Its zip's first entry,
        // pingone.log.zip, contains the "Start pairing" line written during pair() in plain text,
        // so the logs were decrypted before sending.
        AuthServer.LogUpload upload = server.logUploads.get(server.logUploads.size() - 1);
        assertEquals(reply.value, upload.header.get("supportId").getAsString());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(upload.file));
        assertEquals("pingone.log.zip", zip.getNextEntry().getName());
        assertTrue(new String(zip.readAllBytes(), StandardCharsets.UTF_8).contains("message=\"Start pairing\""));
    }

    @Test
    public void generatesASignedMobilePayload() throws Exception {
        // Needs no pairing. The signature checks against the EC public key from KeyManager, and
        // the claims carry the package name as bundleId.
        String payload = PingOne.generateMobilePayload(context);

        JsonWebSignature jws = new JsonWebSignature();
        jws.setCompactSerialization(payload);
        jws.setKey(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(KeyManager.getEcPublicKeyBase64()))));
        assertTrue(jws.verifySignature());
        JsonObject claims = JsonParser.parseString(jws.getPayload()).getAsJsonObject();
        assertEquals(context.getPackageName(),
                claims.getAsJsonObject("metadata").getAsJsonObject("application").get("bundleId").getAsString());
    }

    @Test
    public void allowsPushNotifications() throws Exception {
        pair();

        // The local flag changes at once, but the server learns of it later through a /metadata
        // request. The test therefore polls for one with allowPushNotification false.
        PingOne.allowPushNotifications(context, false);

        assertFalse(SecurePreferences.getInstance().isAllowNotifications(context));
        waitFor(() -> server.lastReceived("/metadata") != null && !server.lastReceived("/metadata")
                .getAsJsonObject("metadata").getAsJsonObject("permissions").get("allowPushNotification").getAsBoolean());
    }

    @Test
    public void setsTheFcmTokenBeforeAndAfterPairing() throws Exception {
        Reply<Void> stored = new Reply<>();
        // Before pairing, the token is only kept and goes out in the pairing body's
        // installedApplication.pushToken. After pairing, a new token is sent under
        // /installedApplications/ and also replaces the stored one.
        PingOne.setFcmToken(context, "first-token", error -> stored.set(null, error));
        assertNull(stored.await().error);
        pair();
        assertEquals("first-token", server.lastReceived("/pairings").getAsJsonObject("installedApplication").get("pushToken").getAsString());

        Reply<Void> sent = new Reply<>();
        PingOne.setFcmToken(context, "second-token", error -> sent.set(null, error));

        assertNull(sent.await().error);
        assertEquals("second-token", server.lastReceived("/installedApplications/.*").get("pushToken").getAsString());
        assertEquals("second-token", SecurePreferences.getInstance().getFcmRegistrationToken(context));
    }

    @Test
    public void authenticatesWithACode() throws Exception {
        pair();

        Reply<ClaimAuthenticationCodeResponse> reply = new Reply<>();
        // Uses a code the server issued, unlike the refused one in FlowRulesTest.
        PingOne.startAuthentication(context, server.issueAuthenticationCode(), reply::set);

        assertNull(reply.await().error);
        assertNotNull(reply.value.getId());
    }

    @Test
    public void checksThePostureOnAnAuthenticationPush() throws Exception {
        pair();
        // The key is set after pairing, so the SafetyNet posture is checked on the authentication
        // push rather than while pairing. The last /devicePosture request shows the result.
        SecurePreferences.getInstance().setSessionAuthKey(context, "safetynet-api-key");

        receivePush("authentication");

        // the worker writes the ciphertext and then its IV: read once both are there
        waitFor(() -> context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).contains("snpet_iv")
                && SecurePreferences.getInstance().getPostureExpiry(context) > System.currentTimeMillis());
        assertEquals("safetynet", server.lastReceived("/devicePosture").getAsJsonObject("posture").get("type").getAsString());
    }
}
