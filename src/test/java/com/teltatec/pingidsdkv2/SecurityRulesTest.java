/*
 * Checks the rules beneath the public calls directly. Values in SecurePreferences are stored
 * encrypted, and JwtHelper.verify rejects a token whose payload was swapped. TotpGenerator refuses
 * to make a passcode without a stored secret that decrypts.
 */
package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.util.Base64;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.spec.InvalidKeySpecException;

import jwt.JwtHelper;
import totp.TotpGenerator;

/**
 * The storage, signature and passcode rules beneath the jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityRulesTest extends SdkTestBase {

    @Test
    public void storesValuesEncryptedAndReadsThemBack() {
        SecurePreferences.getInstance().setMobileDeviceId(context, "device-42");

        // Reads the raw preferences entry under mobile_device_id: it must not contain the plain
        // value, yet the getter returns that value.
        String stored = context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).getString("mobile_device_id", null);
        assertNotNull(stored);
        assertFalse(stored.contains("device-42"));
        assertEquals("device-42", SecurePreferences.getInstance().getMobileDeviceId(context));
    }

    @Test
    public void verifyRefusesAnAlteredReply() throws Exception {
        pair();
        JsonObject payload = new JsonObject();
        payload.addProperty("status", "FAILED");
        // Signs a FAILED status, then swaps in a COMPLETED payload as unpadded URL-safe Base64
        // while keeping the original header and signature. verify returns the payload JSON for the
        // genuine token and throws InvalidKeySpecException for the altered one.
        String[] parts = server.sign(payload).split("\\.");
        JsonObject forged = new JsonObject();
        forged.addProperty("status", "COMPLETED");
        String altered = parts[0] + "." + Base64.encodeToString(forged.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + "." + parts[2];

        assertEquals(payload.toString(), JwtHelper.verify(context, server.sign(payload)));
        assertThrows(InvalidKeySpecException.class, () -> JwtHelper.verify(context, altered));
    }

    @Test
    public void passcodeNeedsASecretThatDecrypts() {
        assertThrows(TotpGenerator.NoEncryptedSecretException.class, () -> TotpGenerator.getInstance().getTotp(context));

        // Once a secret is stored that does not decrypt, the error changes from a missing secret
        // to DecryptionException.
        SecurePreferences.getInstance().setTotpSecret(context, "bm55WUThB4C1mDMcDP==");
        assertThrows(TotpGenerator.DecryptionException.class, () -> TotpGenerator.getInstance().getTotp(context));
    }
}
