/*
 * Lists the failure kinds an attestation can report, each paired with a short human-readable
 * message.
 */
package attestation;

public enum AttestationError {
    UNKNOWN("unknown"),
    NETWORK_ERROR("no connection to the safety net"),
    PLAY_SERVICES_UNAVAILABLE("no Google Play services available"),
    TIMEOUT("safety net timeout"),
    API_NOT_CONNECTED("safety net api not connected"),
    ERROR("safety net error");

    private final String message;

    AttestationError(String message) {
        this.message = message;
    }
}
