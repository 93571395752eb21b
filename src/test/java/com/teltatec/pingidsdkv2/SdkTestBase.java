/*
 * Shared setup for the SDK tests: each test gets the Robolectric application with an AuthServer
 * attached to it. Every SDK callback is captured in a Reply that the test blocks on. pair() and
 * waitFor build on this for flows that need a paired device or that finish after their callback.
 */
package com.teltatec.pingidsdkv2;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.AuthServer;

/**
 * Runs the SDK as its test app does, against the server stand-in on loopback.
 */
abstract class SdkTestBase {
    Context context;
    AuthServer server;

    /** What a callback reported: its value and its error. */
    static final class Reply<T> {
        /**
         * Completes on the first set(). Later calls still overwrite value and error on this same
         * Reply.
         */
        private final CompletableFuture<Reply<T>> done = new CompletableFuture<>();
        T value;
        PingOneSDKError error;

        void set(T value, PingOneSDKError error) {
            this.value = value;
            this.error = error;
            done.complete(this);
        }

        Reply<T> await() throws Exception {
            // A callback that never fires ends in a TimeoutException after 20 s instead of hanging
            // the test.
            return done.get(20, TimeUnit.SECONDS);
        }
    }

    @Before
    public void attachServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = AuthServer.attach(context);
        // The failure is static, so clearing it keeps one test's attestation failure out of the
        // next.
        SafetyNet.setFailure(null);
    }

    Reply<PairingInfo> startPairing(String pairingKey) throws Exception {
        Reply<PairingInfo> reply = new Reply<>();
        // The cast picks the pairing-callback overload for the method reference.
        PingOne.startPairing(context, pairingKey, (PingOne.PingOneSDKPairingCallback) reply::set);
        return reply.await();
    }

    void pair() throws Exception {
        Reply<PairingInfo> reply = startPairing(server.issuePairingKey());
        assertNull(String.valueOf(reply.error), reply.error);
        assertTrue(SecurePreferences.getInstance().isPaired(context));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms intervals, about 10 s in all, then asserts once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
