package com.teltatec.pingidsdkv2.error;

/**
 * Kinds of error the SDK reports to the app, each with its message.
 */
public enum PingOneSDKErrorType {
    INTERNAL_ERROR("Internal error"),
    SERVER_ERROR("Server error"),
    DEVICE_IS_NOT_PAIRED("Device is not paired"),
    PASSCODE_NOT_VERIFIED("One-time passcode is not verified yet"),
    PAIRING_KEY("Pairing key is missing or invalid"),
    PAIRING_KEY_DATA_CENTER_MISMATCH("Pairing key belongs to another data center"),
    UNRECOGNIZED_REMOTE_NOTIFICATION("Unrecognized remote notification");

    private final String message;

    PingOneSDKErrorType(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
