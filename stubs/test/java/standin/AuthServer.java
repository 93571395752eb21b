// Stand-in for the SDK's authentication server, a sign-in service this machine cannot have: an
// HTTPS server on loopback that answers the endpoints the SDK calls, computing each answer from
// what it receives, and signs every reply with its own EC key. It also makes what an app would get
// from elsewhere (pairing keys, id tokens, authentication codes, signed pushes) and keeps what it
// received for tests to read.
package standin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import okhttp3.tls.HeldCertificate;

import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.robolectric.Shadows;

public class AuthServer {
    private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    private static final int WINDOW = 30;
    private static AuthServer shared;

    private final SecureRandom random = new SecureRandom();
    private final KeyPair signingKeys;
    private final SSLContext clientContext;
    /** The certificate the host app is signed with, as an installed app has one. */
    private byte[] signingCertificate;
    private final HttpsServer server;
    private final Set<String> pairingKeys = ConcurrentHashMap.newKeySet();
    private final Set<String> authenticationCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, Device> pairings = new ConcurrentHashMap<>();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    /** Every request body's payload, with its path, in the order received. */
    public final List<JsonObject> received = new CopyOnWriteArrayList<>();
    /** Every log upload: its header's payload and the uploaded file. */
    public final List<LogUpload> logUploads = new CopyOnWriteArrayList<>();
    /** Set by a test: the next devices reply asks for the logs. */
    public volatile boolean requestLogs;
    /** Set by a test: the next devices reply invalidates the device's posture cache. */
    public volatile boolean invalidatePosture;
    /** Set by a test: the next request is answered with this status and no body. */
    public volatile int bodilessStatus;

    static class Device {
        final String id = UUID.randomUUID().toString();
        final String installedApplicationId = UUID.randomUUID().toString();
        final PublicKey signingKey;
        final PublicKey encryptionKey;
        String totpSecret;

        Device(PublicKey signingKey, PublicKey encryptionKey) {
            this.signingKey = signingKey;
            this.encryptionKey = encryptionKey;
        }
    }

    public static class LogUpload {
        public final JsonObject header;
        public final byte[] file;

        LogUpload(JsonObject header, byte[] file) {
            this.header = header;
            this.file = file;
        }
    }

    public AuthServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        signingKeys = generator.generateKeyPair();

        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", certificate.keyPair().getPrivate(), new char[0], new Certificate[]{certificate.certificate()});
        keyStore.setCertificateEntry("trusted", certificate.certificate());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore, new char[0]);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("SunX509");
        trustManagers.init(keyStore);
        SSLContext serverContext = SSLContext.getInstance("TLS", "SunJSSE");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        clientContext = SSLContext.getInstance("TLS", "SunJSSE");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/v1/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /**
     * The host app's part, done once per process: the device's keystore, a device id, trust in this
     * server's certificate and the SDK's test-app setting that points it at this server.
     */
    public static synchronized AuthServer attach(Context context) throws Exception {
        AndroidKeyStoreProvider.install();
        if (shared == null) {
            shared = new AuthServer();
            shared.signingCertificate = new HeldCertificate.Builder().build().certificate().getEncoded();
            HttpsURLConnection.setDefaultSSLSocketFactory(shared.clientContext.getSocketFactory());
        }
        PackageInfo app = Shadows.shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        app.signatures = new Signature[]{new Signature(shared.signingCertificate)};
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        context.getSharedPreferences("InternalPrefs", Context.MODE_PRIVATE).edit()
                .putString("LOCAL_URL", shared.baseUrl()).commit();
        return shared;
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort() + "/v1";
    }

    public String issuePairingKey() {
        String key = String.format("01%012d", Math.floorMod(random.nextLong(), 1000000000000L));
        pairingKeys.add(key);
        return key;
    }

    public String issueAuthenticationCode() {
        String code = UUID.randomUUID().toString();
        authenticationCodes.add(code);
        return code;
    }

    /** An id token whose "p1.enrollment" carries a fresh pairing key. */
    public String issueIdToken() throws Exception {
        JsonObject enrollment = new JsonObject();
        enrollment.addProperty("pairingKey", issuePairingKey());
        enrollment.addProperty("status", "PENDING");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", "user@example.com");
        claims.add("p1.enrollment", enrollment);
        return sign(claims);
    }

    /** A signed push of the given type, linking back to this server for the user's answer. */
    public String push(String type) throws Exception {
        JsonObject link = new JsonObject();
        link.addProperty("href", baseUrl() + "/authentications/" + UUID.randomUUID() + "/check");
        link.addProperty("content-type", "application/json");
        JsonObject links = new JsonObject();
        links.add("push.check", link);
        JsonObject timeout = new JsonObject();
        timeout.addProperty("duration", 120);
        timeout.addProperty("startedAt", System.currentTimeMillis());
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type);
        payload.addProperty("client-context", "{\"origin\":\"sign-in page\"}");
        payload.add("_links", links);
        payload.add("timeout", timeout);
        return sign(payload);
    }

    /** The last payload received on a path that matches the given pattern, or null. */
    public JsonObject lastReceived(String pathPattern) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).get("path").getAsString().matches(pathPattern)) {
                return received.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1".length());
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = bodilessStatus;
        if (status != 0) {
            bodilessStatus = 0;
            send(exchange, status, "");
            return;
        }
        try {
            if (path.equals("/logs")) {
                receiveLogs(exchange, body);
                return;
            }
            JsonWebSignature jws = new JsonWebSignature();
            jws.setCompactSerialization(new String(body, StandardCharsets.UTF_8));
            JsonObject request = JsonParser.parseString(jws.getUnverifiedPayload()).getAsJsonObject();
            request.addProperty("path", path);
            received.add(request);

            Device device;
            if (path.equals("/pairings")) {
                JsonObject mobileDevice = request.getAsJsonObject("mobileDevice");
                device = new Device(publicKey("EC", mobileDevice.get("publicKey").getAsString()),
                        publicKey("RSA", mobileDevice.get("encPublicKey").getAsString()));
            } else if (path.startsWith("/pairings/")) {
                device = pairings.get(path.substring("/pairings/".length()));
            } else {
                device = request.has("dvc") ? devices.get(request.get("dvc").getAsString()) : null;
            }
            if (device == null) {
                error(exchange, 404, "NOT_FOUND", "No such pairing or device", null);
                return;
            }
            jws.setKey(device.signingKey);
            if (!jws.verifySignature()) {
                error(exchange, 401, "INVALID_SIGNATURE", "The request's signature does not verify", null);
                return;
            }
            route(exchange, path, request, device);
        } catch (Exception e) {
            error(exchange, 400, "INVALID_REQUEST", String.valueOf(e), null);
        }
    }

    private void route(HttpExchange exchange, String path, JsonObject request, Device device) throws Exception {
        JsonObject reply = new JsonObject();
        if (path.equals("/pairings")) {
            String pairingKey = request.get("pairingKey").getAsString();
            if (!pairingKeys.remove(pairingKey)) {
                error(exchange, 400, "INVALID_DATA", "The pairing key is not valid", "pairingKey");
                return;
            }
            String pairingId = UUID.randomUUID().toString();
            pairings.put(pairingId, device);
            JsonObject mobileDevice = new JsonObject();
            mobileDevice.addProperty("id", device.id);
            mobileDevice.addProperty("marketingName", "Test device");
            JsonObject installedApplication = new JsonObject();
            installedApplication.addProperty("id", device.installedApplicationId);
            reply.addProperty("id", pairingId);
            reply.addProperty("status", "PENDING_ACK");
            reply.addProperty("serverPublicKey", Base64.getEncoder().encodeToString(signingKeys.getPublic().getEncoded()));
            reply.add("mobileDevice", mobileDevice);
            reply.add("installedApplication", installedApplication);
            reply.add("totp", newTotp(device));
        } else if (path.startsWith("/pairings/")) {
            String status = otpStatus(device, request);
            pairings.remove(path.substring("/pairings/".length()));
            devices.put(device.id, device);
            JsonObject authenticator = new JsonObject();
            authenticator.addProperty("type", "OneTimePasscode");
            authenticator.addProperty("status", status);
            JsonArray authenticators = new JsonArray();
            authenticators.add(authenticator);
            reply.addProperty("status", "COMPLETED");
            reply.add("authenticators", authenticators);
        } else if (path.equals("/devices")) {
            JsonObject publicData = new JsonObject();
            publicData.addProperty("mobileDeviceId", device.id);
            publicData.addProperty("installedApplicationId", device.installedApplicationId);
            JsonObject entry = new JsonObject();
            entry.addProperty("id", device.id);
            if (requestLogs) {
                requestLogs = false;
                JsonObject logs = new JsonObject();
                logs.addProperty("status", "pending");
                entry.add("logs", logs);
            }
            JsonArray list = new JsonArray();
            list.add(entry);
            reply.add("public", publicData);
            reply.add("devices", list);
            reply.addProperty("shouldInvalidatePosture", invalidatePosture);
            invalidatePosture = false;
            reply.add("totp", newTotp(device));
        } else if (path.equals("/devicePosture")) {
            reply.addProperty("timestamp", System.currentTimeMillis() + 3600000L);
        } else if (path.endsWith("/checkOtp")) {
            reply.addProperty("type", "OneTimePasscode");
            reply.addProperty("status", otpStatus(device, request));
        } else if (path.equals("/authenticationCodes")) {
            if (!authenticationCodes.remove(request.get("code").getAsString())) {
                error(exchange, 404, "NOT_FOUND", "The authentication code is not valid", "code");
                return;
            }
            reply.addProperty("id", UUID.randomUUID().toString());
            reply.addProperty("status", "CLAIMED");
        } else if (!path.equals("/metadata") && !path.endsWith("/updatePushToken") && !path.endsWith("/check")) {
            error(exchange, 404, "NOT_FOUND", "No such endpoint", null);
            return;
        }
        send(exchange, 200, sign(reply));
    }

    private void receiveLogs(HttpExchange exchange, byte[] body) throws Exception {
        JsonWebSignature header = new JsonWebSignature();
        header.setCompactSerialization(exchange.getRequestHeaders().getFirst("Ping-Mobile-Logs"));
        JsonObject claims = JsonParser.parseString(header.getUnverifiedPayload()).getAsJsonObject();
        Device device = devices.get(claims.get("dvc").getAsString());
        header.setKey(device == null ? null : device.signingKey);
        if (device == null || !header.verifySignature()) {
            send(exchange, 401, "");
            return;
        }
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
        int end = text.lastIndexOf("\r\n" + boundary + "--");
        logUploads.add(new LogUpload(claims, Arrays.copyOfRange(body, start, end)));
        send(exchange, 200, "");
    }

    private JsonObject newTotp(Device device) throws Exception {
        byte[] secret = new byte[20];
        random.nextBytes(secret);
        StringBuilder base32 = new StringBuilder();
        for (int i = 0; i < secret.length * 8; i += 5) {
            int bits = ((secret[i / 8] & 0xff) << 8 | (i / 8 + 1 < secret.length ? secret[i / 8 + 1] & 0xff : 0)) >> (11 - i % 8);
            base32.append(BASE32.charAt(bits & 31));
        }
        device.totpSecret = base32.toString();
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, device.encryptionKey);
        JsonObject totp = new JsonObject();
        totp.addProperty("secret", Base64.getEncoder().encodeToString(cipher.doFinal(device.totpSecret.getBytes(StandardCharsets.UTF_8))));
        totp.addProperty("windowStepSize", WINDOW);
        return totp;
    }

    /** COMPLETED when the otp is the passcode of this window or the one before it. */
    private String otpStatus(Device device, JsonObject request) throws Exception {
        String otp = request.has("otp") ? request.get("otp").getAsString() : "";
        long counter = System.currentTimeMillis() / 1000 / WINDOW;
        return otp.equals(passcode(device.totpSecret, counter)) || otp.equals(passcode(device.totpSecret, counter - 1))
                ? "COMPLETED" : "FAILED";
    }

    private static String passcode(String base32Secret, long counter) throws Exception {
        ByteBuffer key = ByteBuffer.allocate(base32Secret.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (char c : base32Secret.toCharArray()) {
            buffer = buffer << 5 | BASE32.indexOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                key.put((byte) (buffer >> bits));
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.array(), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0x0f;
        return String.format("%06d", (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff) % 1000000);
    }

    private static PublicKey publicKey(String algorithm, String base64) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    public String sign(JsonObject payload) throws Exception {
        JsonWebSignature jws = new JsonWebSignature();
        jws.setPayload(payload.toString());
        jws.setAlgorithmHeaderValue(AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256);
        jws.setKey(signingKeys.getPrivate());
        return jws.getCompactSerialization();
    }

    private void error(HttpExchange exchange, int status, String code, String message, String target) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", code);
        detail.addProperty("target", target);
        detail.addProperty("message", message);
        JsonArray details = new JsonArray();
        details.add(detail);
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("message", message);
        reply.add("details", details);
        try {
            send(exchange, status, sign(reply));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/jwt");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
