/*
 * Sends signed JWT requests and multipart log uploads over HTTPS and reports each result through a
 * ResponseCallback. request and uploadLogs wrap the static workers executeRequest and sendLogFile
 * in Runnables and queue them on two single-thread executors. Requests therefore run one at a time
 * in submission order, and log uploads run apart from them. Both workers call buildUrl first,
 * which picks a data center base URL and adds the packageName query parameter. Status 200 and 201
 * go to onSuccess, other codes go to onError, and thrown exceptions go to onFailure.
 */
package pingid.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Pair;

import com.teltatec.pingidsdkv2.SecurePreferences;
import com.teltatec.pingidsdkv2.communication.beans.PairingRequest;
import com.teltatec.pingidsdkv2.communication.beans.Request;
import com.teltatec.pingidsdkv2.communication.beans.UserActionRequest;

import app.device.DeviceInfo;
import jwt.JwtHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkClient {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkClient.class);

    /**
     * Each pool has one worker thread, so queued tasks run strictly in order, and a slow log
     * upload never delays an API request, nor the other way round.
     */
    private final ExecutorService requestExecutor = Executors.newFixedThreadPool(1);
    private final ExecutorService logExecutor = Executors.newFixedThreadPool(1);
    /**
     * Created lazily by getInstance; the two executors above live as long as this object.
     */
    private static NetworkClient instance;

    /**
     * Returns singleton instance
     */
    public static NetworkClient getInstance() {
        if (instance == null) {
            instance = new NetworkClient();
        }
        return instance;
    }

    /**
     * Builds request url string
     * Url params: environment , data center and service name
     */
    private String buildUrl(Context context, Request request) {
        // Pairing requests take the location from their activation code. All other requests,
        // including a null request (instanceof is false for null), read the stored data center
        // from SecurePreferences.
        String dataCenterLocation = request instanceof PairingRequest ?
                ((PairingRequest) request).getActivationCode() : SecurePreferences.getInstance().getDataCenter(context);
        DataCenter dataCenter = DeviceInfo.getRegion(dataCenterLocation);
        String baseUrl = null;
        // The build flavor is fixed to "envProd", so only the test app reads a local URL
        if ("envTest".equals("envProd") || context.getPackageName().equals("com.teltatec.p14c.test")) {
            SharedPreferences helperPrefs = context.getSharedPreferences("InternalPrefs", Context.MODE_PRIVATE);
            baseUrl = helperPrefs.getString("LOCAL_URL", null);
        }
        // Without a local override, the chosen data center's base URL is used.
        if (baseUrl == null) {
            baseUrl = dataCenter.getBaseUrl();
        }

        String urlString;
        // A null request means a log upload and targets /logs on the base URL.
        if (request == null) {
            urlString = baseUrl.concat("/logs");
        } else if (!(request instanceof UserActionRequest)) {
            LOG.info("Opening connection to " + dataCenter.getBaseUrl().concat(request.getServicePostfix()));
            urlString = baseUrl.concat(request.getServicePostfix());
        } else {
            // A UserActionRequest supplies a complete URL as its service postfix, so no base URL
            // is put in front of it.
            LOG.info("Opening connection to " + request.getServicePostfix() + " at data center " + dataCenter.getRegion());
            urlString = request.getServicePostfix();
        }

        String packageName = context.getPackageName();

        Uri.Builder builder = Uri.parse(urlString).buildUpon();

        // Every URL gets the package name as a query parameter, for example
        // ...?packageName=com.example.app, and Uri.Builder encodes the value.
        builder.appendQueryParameter("packageName", packageName);

        return builder.build().toString();
    }

    /**
     * Executes network request
     * Is called in pooled thread
     *
     * @return pair of int http response code and string response
     */
    static Pair<Integer, String> executeRequest(NetworkClient instance, Context context, Request request)
            throws InvalidKeySpecException, NoSuchAlgorithmException, IOException, InvalidJwtException, JoseException {
        DataOutputStream wr = null;
        String response;
        HttpsURLConnection connection = null;

        int responseCode;
        // The URL is built before the try block, so a failure there propagates with no connection
        // to clean up.
        String urlString = instance.buildUrl(context, request);
        try {
            // The cast to HttpsURLConnection needs an https URL, and that includes any local
            // override; an http URL makes the cast throw ClassCastException.
            URL url = new URL(urlString);
            // Create connection
            connection = (HttpsURLConnection) url.openConnection();
            // Both directions carry a compact JWT; gzip is requested, and it is unwrapped below
            // when the server declares it.
            connection.setRequestProperty("Accept", "application/jwt");
            connection.setRequestProperty("Content-type", "application/jwt; charset=utf-8");
            connection.setRequestProperty("Accept-Encoding", "gzip");

            // Enabling output makes HttpURLConnection send the request as a POST.
            connection.setDoOutput(true);

            // Chunked streaming sends the body in 4096-byte chunks without buffering all of it or
            // needing a Content-Length header up front.
            connection.setChunkedStreamingMode(4096);

            // Close connections.
            connection.setRequestProperty("Connection", "close");
            // Headers and streaming mode must be set before connect(), because changing them
            // afterwards throws IllegalStateException.
            connection.connect();

            wr = new DataOutputStream(connection.getOutputStream());

            LOG.info(String.format("URL=%s, Request Params=%s", connection.getURL().toString(), request.toJsonString()));

            // JwtHelper signs the JSON body into a JWT; key or signing errors surface as the
            // declared checked exceptions and reach request()'s onFailure.
            String jwtRequest = JwtHelper.sign(context, request.toJsonString());
            LOG.debug(String.format("Raw request JWT=%s", jwtRequest));
            // writeBytes writes only the low byte of each char, which matches the ASCII characters
            // of a compact JWT.
            wr.writeBytes(jwtRequest);
            wr.flush();
            wr.close();

            // Reading the response code completes the request and blocks until the server replies.
            responseCode = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers.containsKey("Correlation-Id")) {
                LOG.info(String.format("Received response with Correlation-Id=%s", connection.getHeaderField("Correlation-Id")));
            }

            // Only 200 and 201 take the success branch; any other status, such as 204 or 400,
            // reads the error stream instead.
            InputStream is;

            // Verify if response code is success
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {

                LOG.info(String.format("Successful status code=%s, correlation-id=%s", connection.getResponseCode(), connection.getHeaderField("Correlation-Id")));
                is = connection.getInputStream();

                // gzip check
                String encoding = connection.getContentEncoding();
                // The content encoding is checked on each response, so both gzip and plain bodies
                // can be read.
                if (encoding != null && encoding.equals("gzip")) {
                    is = new GZIPInputStream(is);
                }

                // If response code is success
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder builder = new StringBuilder();
                // readLine drops line breaks, so the lines are joined into one string, which keeps
                // a single-line compact JWT intact.
                while ((line = rd.readLine()) != null) {
                    builder.append(line);
                }
                LOG.debug(String.format("Successful raw response=%s", builder));

                // Pairing responses have their payload decoded with decodeJwtPayload, while all
                // other responses go through JwtHelper.verify with the context; either result is
                // the string handed to the callback.
                if (request instanceof PairingRequest) {
                    response = JwtHelper.decodeJwtPayload(builder.toString());
                } else {
                    response = JwtHelper.verify(context, builder.toString());
                }

                LOG.info(String.format("Successful dictionary response=%s", response));

                rd.close();
                is.close();
            } else {
                LOG.error(String.format("Bad status code=%s, correlation-id=%s", connection.getResponseCode(), connection.getHeaderField("Correlation-Id")));
                is = connection.getErrorStream();
                // A reply with no body (a 204, or an error sent without one) has no error stream
                if (is == null) {
                    return new Pair<>(responseCode, null);
                }

                // gzip check
                String encoding = connection.getContentEncoding();
                if (encoding != null && encoding.equals("gzip")) {
                    is = new GZIPInputStream(is);
                }

                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                String line;
                StringBuilder builder = new StringBuilder();
                while ((line = rd.readLine()) != null) {
                    builder.append(line);
                }
                LOG.debug(String.format("Error raw response=%s", builder));

                // Error bodies are decoded the same way as successful ones, so the caller gets a
                // decoded payload along with the status code; an empty body gives none.
                if (builder.length() == 0) {
                    response = null;
                } else if (request instanceof PairingRequest) {
                    response = JwtHelper.decodeJwtPayload(builder.toString());
                } else {
                    response = JwtHelper.verify(context, builder.toString());
                }

                rd.close();

                is.close();
            }
            return new Pair<>(responseCode, response);
        } finally {
            // Runs on every exit, including the early return for a missing error stream and any
            // exception, so the connection is always released.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Executes log file upload
     *
     * @return pair of http response code and response message, or null if the upload failed
     */
    static Pair<Integer, String> sendLogFile(NetworkClient instance,
                                             Context context,
                                             String logId,
                                             ByteArrayOutputStream byteArrayOutputStream,
                                             ResponseCallback callback) {
        HttpsURLConnection connection = null;
        DataOutputStream wr;
        // A null request makes buildUrl target /logs on the stored data center, with the
        // packageName parameter added.
        String urlString = instance.buildUrl(context, null);
        LOG.info("[flow=SEND_LOGS] Opening connection to " + urlString);
        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Fixed multipart boundary: the body below opens with --***** and closes with --*****--.
        String boundary = "*****";

        try {
            URL url = new URL(urlString);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Allow Outputs
            connection.setDoOutput(true);
            // Don't use a cached copy.
            connection.setUseCaches(false);
            // Use a post method.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("content-type", "multipart/form-data; boundary=" + boundary);
            // The caller's log id travels in a custom header rather than in the body.
            connection.setRequestProperty("Ping-Mobile-Logs", logId);

            wr = new DataOutputStream(connection.getOutputStream());

            // The PrintWriter wraps the same stream as wr, so its text and the raw bytes stay in
            // order only if each side is flushed before the other writes; autoflush does not apply
            // to append.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(wr, StandardCharsets.UTF_8), true);

            writer.append(lineEnd)
                    .append(twoHyphens)
                    .append(boundary)
                    .append(lineEnd);
            writer.append("Content-Disposition: form-data; name=\"log-file\"; filename=\"log-file\"")
                    .append(lineEnd)
                    .append("Content-Type: application/octet-stream")
                    .append(lineEnd)
                    .append("Content-Transfer-Encoding: binary")
                    .append(lineEnd)
                    .append(lineEnd);
            // Flushing here pushes the part headers out of the writer's encoder buffer before the
            // raw log bytes go to wr.
            writer.flush();

            // The log bytes are written unencoded as the only file part.
            byteArrayOutputStream.writeTo(wr);
            wr.flush();

            writer.append(lineEnd);
            writer.flush();
            // The closing boundary ends with two extra hyphens, which marks the last part.
            writer.append(twoHyphens).append(boundary).append(twoHyphens).append(lineEnd);
            writer.flush();

            wr.flush();
            wr.close();
            // Closing a ByteArrayOutputStream has no effect, so the caller's buffer stays
            // readable.
            byteArrayOutputStream.close();

            // Asking for the headers sends the request and waits for the response.
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (headers.containsKey("Correlation-Id")) {
                LOG.info(String.format("[flow=SEND_LOGS] Received response with " + "Correlation-Id=%s", connection.getHeaderField("Correlation-Id")));
            }

            LOG.info("[flow=SEND_LOGS] Log file was sent");

            // The status code and reason phrase are returned; the response body is not read.
            return new Pair<>(connection.getResponseCode(), connection.getResponseMessage());
        } catch (IOException e) {
            // Only IOException is caught here. The callback gets onFailure, and null is returned
            // so uploadLogs does not report the failure a second time, while other exceptions
            // reach the catch in uploadLogs.
            LOG.error("[flow=SEND_LOGS] Error", e);
            callback.onFailure(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Send a request on a new thread
     */
    public void request(Context context, Request request, ResponseCallback callback) {
        LOG.info(String.format("Starting async request %s", request.getRequestType()));
        // init copies the arguments into fields of the anonymous Runnable before it is queued; its
        // request field shadows the method parameter.
        Runnable networkRunnable = new Runnable() {
            private Context appContext;
            private Request request;
            private ResponseCallback callback;

            @Override
            public void run() {
                try {
                    // NetworkClient.this is passed so that the static worker can call buildUrl.
                    Pair<Integer, String> response = executeRequest(NetworkClient.this, appContext, request);
                    // Only 200 and 201 count as success; for example, a 204 with no body becomes
                    // onError(204, null).
                    if (response.first != null && (response.first.equals(HttpURLConnection.HTTP_OK)
                            || response.first.equals(HttpURLConnection.HTTP_CREATED))) {
                        callback.onSuccess(response.second);
                    } else {
                        callback.onError(response.first, response.second);
                    }
                } catch (Exception e) {
                    // Any exception from URL building, signing, I/O or JWT checks becomes
                    // onFailure; callbacks run on the executor thread, not on the caller's thread.
                    LOG.error("Exception in SDK", e);
                    callback.onFailure(e);
                }
            }

            Runnable init(Context appContext, Request request, ResponseCallback callback) {
                this.appContext = appContext;
                this.request = request;
                this.callback = callback;
                return this;
            }
        }.init(context, request, callback);

        // The call returns at once, and the task waits behind earlier requests on the single
        // request thread.
        requestExecutor.execute(networkRunnable);


    }

    public void uploadLogs(Context context, String logId, ByteArrayOutputStream byteArrayOutputStream, ResponseCallback callback) {
        LOG.info(String.format("[flow=SEND_LOGS] Starting file upload request"));
        // logId and the byte stream are captured from the enclosing parameters, so only the
        // context and callback go through init.
        Runnable networkRunnable = new Runnable() {
            private Context appContext;
            private ResponseCallback callback;

            @Override
            public void run() {
                try {
                    Pair<Integer, String> response = sendLogFile(NetworkClient.this, appContext, logId, byteArrayOutputStream, callback);
                    if (response == null) {
                        // The failure was already reported by sendLogFile
                        return;
                    }
                    // Status handling matches request(): 200 and 201 pass the response message to
                    // onSuccess, and other codes go to onError.
                    if (response.first != null && (response.first.equals(HttpURLConnection.HTTP_OK)
                            || response.first.equals(HttpURLConnection.HTTP_CREATED))) {
                        callback.onSuccess(response.second);
                    } else {
                        callback.onError(response.first, response.second);
                    }
                } catch (Exception e) {
                    LOG.error("Exception in SDK", e);
                    callback.onFailure(e);
                }
            }

            Runnable init(Context appContext, ResponseCallback callback) {
                this.appContext = appContext;
                this.callback = callback;
                return this;
            }

        }.init(context, callback);
        // Uploads queue on their own thread and run in submission order.
        logExecutor.execute(networkRunnable);
    }

}
