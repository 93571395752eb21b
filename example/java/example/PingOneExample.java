package example;

import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;
import com.teltatec.pingidsdkv2.NotificationObject;
import com.teltatec.pingidsdkv2.PairingObject;
import com.teltatec.pingidsdkv2.PingOne;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import standin.AuthServer;

/**
 * A host app's use of the SDK, run as the SDK's test app under Robolectric against the server
 * stand-in: every job through PingOne, each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PingOneExample {

    /** Starts a flow and waits for what its callback reports. */
    private static String run(Consumer<CompletableFuture<String>> flow) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        flow.accept(result);
        return result.get(20, TimeUnit.SECONDS);
    }

    private static NotificationObject push(Context context, AuthServer server) throws Exception {
        CompletableFuture<NotificationObject> result = new CompletableFuture<>();
        PingOne.handleRemoteMessage(context, new RemoteMessage(Collections.singletonMap("PingOne", server.push("authentication"))),
                (notification, error) -> result.complete(notification));
        NotificationObject notification = result.get(20, TimeUnit.SECONDS);
        System.out.println("push received: " + notification.getPushType());
        return notification;
    }

    @Test
    public void main() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AuthServer server = AuthServer.attach(context);

        System.out.println("set FCM token before pairing: error=" + run(r ->
                PingOne.setFcmToken(context, "fcm-token-1", error -> r.complete(String.valueOf(error)))));
        System.out.println("pair: " + run(r -> PingOne.startPairing(context, server.issuePairingKey(),
                (PingOne.PingOneSDKPairingCallback) (info, error) -> r.complete("authenticators="
                        + (info == null ? null : info.getAuthenticators().size()) + " error=" + error))));

        NotificationObject approved = push(context, server);
        System.out.println("approve: error=" + run(r -> approved.approve(context, "user", error -> r.complete(String.valueOf(error)))));
        NotificationObject denied = push(context, server);
        System.out.println("deny: error=" + run(r -> denied.deny(context, error -> r.complete(String.valueOf(error)))));

        System.out.println("one-time passcode: " + run(r -> PingOne.getOneTimePasscode(context,
                (info, error) -> r.complete(info == null ? "error=" + error : info.getPasscode() + " valid until " + info.getValidUntil()))));
        System.out.println("device info: " + run(r -> PingOne.getDeviceInfo(context,
                (info, error) -> r.complete(info + " error=" + error))));
        System.out.println("set FCM token once paired: error=" + run(r ->
                PingOne.setFcmToken(context, "fcm-token-2", error -> r.complete(String.valueOf(error)))));
        PingOne.allowPushNotifications(context, false);
        System.out.println("push notifications disallowed");
        System.out.println("mobile payload: " + PingOne.generateMobilePayload(context));

        CompletableFuture<PairingObject> parsed = new CompletableFuture<>();
        PingOne.parsePairingToken(server.issueIdToken(), (pairingObject, error) -> parsed.complete(pairingObject));
        PairingObject pairingObject = parsed.get(20, TimeUnit.SECONDS);
        System.out.println("id token parsed: " + (pairingObject != null));
        System.out.println("pair from id token: " + run(r -> pairingObject.approve(context,
                (info, error) -> r.complete("error=" + error))));

        System.out.println("authenticate with a code: " + run(r -> PingOne.startAuthentication(context, server.issueAuthenticationCode(),
                (response, error) -> r.complete(response == null ? "error=" + error : "id=" + response.getId()))));
        System.out.println("send logs: " + run(r -> PingOne.sendLogs(context,
                (supportId, error) -> r.complete("supportId=" + supportId + " error=" + error))));
    }
}
