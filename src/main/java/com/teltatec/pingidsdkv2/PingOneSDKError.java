package com.teltatec.pingidsdkv2;

import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType;

import java.util.HashMap;
import java.util.Map;

/**
 * Error handed to the app's callbacks. The user info map carries the details ("type",
 * "InternalErrorCode", "InternalError").
 */
public class PingOneSDKError {
    private final PingOneSDKErrorType type;
    private final Map<String, Object> userInfo = new HashMap<>();

    public PingOneSDKError(PingOneSDKErrorType type) {
        this.type = type;
    }

    public PingOneSDKErrorType getType() {
        return type;
    }

    public String getMessage() {
        return type.getMessage();
    }

    public Map<String, Object> getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        return type + " " + userInfo;
    }
}
