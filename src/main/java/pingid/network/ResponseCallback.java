/*
 * Receives a request's outcome: a decoded body, an HTTP error, or an exception.
 */
package pingid.network;

public interface ResponseCallback {
    void onSuccess(String response);

    void onError(int code, String error);

    void onFailure(Throwable f);
}
