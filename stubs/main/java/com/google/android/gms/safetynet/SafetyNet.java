// Stand-in for Play services' SafetyNet attestation, a remote service this machine cannot reach.
// attest() answers with a JWS-shaped string made from the nonce and key it was given; a test may
// make the next calls fail with a given exception instead, such as an ApiException of a status.
package com.google.android.gms.safetynet;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.Task;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SafetyNet {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
    private static Exception failure;

    /** An exception makes attest() fail with it; null makes it succeed. */
    public static void setFailure(Exception exception) {
        failure = exception;
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }

    public static class SafetyNetClient {
        public Task<SafetyNetApi.AttestationResponse> attest(byte[] nonce, String apiKey) {
            if (failure != null) {
                return new Task<>(null, failure);
            }
            try {
                String header = encode("{\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
                String payload = encode(("{\"nonce\":\"" + Base64.encodeToString(nonce, Base64.NO_WRAP)
                        + "\",\"timestampMs\":" + System.currentTimeMillis() + "}").getBytes(StandardCharsets.UTF_8));
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
                String signature = encode(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
                return new Task<>(new SafetyNetApi.AttestationResponse(header + "." + payload + "." + signature), null);
            } catch (Exception e) {
                return new Task<>(null, e);
            }
        }

        private static String encode(byte[] bytes) {
            return Base64.encodeToString(bytes, FLAGS);
        }
    }
}
