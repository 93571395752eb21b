package errors;

import com.teltatec.pingidsdkv2.PingOneSDKError;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;
import com.teltatec.pingidsdkv2.error.PingOneSDKErrorType;

/**
 * Builds the errors the SDK hands to callbacks. Internal error codes tell the failing step apart.
 */
public class ErrorFactory {

    public enum ErrorCode {
        ERROR_SECRET_NOT_EXIST("10001"),
        ERROR_CANT_DECRYPT_SECRET("10002"),
        ERROR_CANT_GENERATE_OTP("10003"),
        ERROR_SERVER_ERROR_PAIRING("10101"),
        ERROR_SERVER_ERROR_FINALIZE("10102"),
        ERROR_SERVER_ERROR_UPDATE("10103"),
        ERROR_SERVER_ERROR_APPROVE("10104"),
        ERROR_SERVER_ERROR_DENY("10105"),
        ERROR_SERVER_ERROR_PROCESS_ID_TOKEN("10106"),
        ERROR_SERVER_ERROR_GET_DEVICE_INFO("10107"),
        ERROR_SERVER_ERROR_SEND_LOGS("10108"),
        ERROR_SERVER_ERROR_AUTHENTICATION("10109");

        private final String code;

        ErrorCode(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    public static PingOneSDKError createError(PingOneSDKErrorType type) {
        return new PingOneSDKError(type);
    }

    public static PingOneSDKError createErrorWithCode(PingOneSDKErrorType type, String code) {
        PingOneSDKError error = createError(type);
        error.getUserInfo().put(JSON.ERROR_CODE_INTERNAL_KEY, code);
        return error;
    }

    public static PingOneSDKError createServerError(String code, String message) {
        PingOneSDKError error = createErrorWithCode(PingOneSDKErrorType.SERVER_ERROR, code);
        error.getUserInfo().put(JSON.ERROR_TYPE_KEY, "SERVER");
        error.getUserInfo().put(JSON.ERROR_INTERNAL_ERROR_KEY, message);
        return error;
    }

    public static PingOneSDKError createErrorFromThrowable(Throwable t) {
        PingOneSDKError error = createError(PingOneSDKErrorType.INTERNAL_ERROR);
        error.getUserInfo().put(JSON.ERROR_INTERNAL_ERROR_KEY, String.valueOf(t));
        return error;
    }
}
