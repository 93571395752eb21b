/*
 * Holds the string constants and two enums that this package's Gson-mapped model classes use as
 * JSON keys, header names and fixed status values. The nested JSON classes group keys by payload:
 * errors, device posture and attestation, OTP, pairing, push data, device metadata, JOSE header
 * and body, and log-upload headers. Model classes bind fields to these keys through
 * @SerializedName, which accepts only compile-time constants, so each constant here is a static
 * final String literal. Constants declared without public are visible only inside this package, so
 * a mapped class moved to another package would stop compiling.
 */
package com.teltatec.pingidsdkv2.communication.models;

public class PingOneDataModel {

    /**
     * Each constant carries a label that differs from its identifier: NETWORK_WIFI.name() yields
     * "NETWORK_WIFI" while getName() yields "Wifi". Labels keep their literal case, so the WIMAX
     * and OTHER labels are lowercase while the others are capitalized.
     */
    public enum NetworkType {
        NETWORK_UNKNOWN("Unknown"),
        NETWORK_MOBILE("Cellular"),
        NETWORK_WIFI("Wifi"),
        NETWORK_WIMAX("wimax"),
        NETWORK_OTHER("other");

        /**
         * Label set by the constructor; this private field is separate from the identifier that
         * Enum.name() returns.
         */
        private String name;

        NetworkType(String name) {

            this.name = name;
        }

        /**
         * Returns the label, not the constant identifier; code that needs the identifier must call
         * name() instead.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * Distinct from JSON.USER_ACTION, which is the key string "action"; this enum holds the two
     * choices, whose name() values are the upper-case identifiers APPROVE and DENY.
     */
    public enum USER_ACTION {
        APPROVE, DENY
    }

    /**
     * PingOne data model JSON mapping.
     */
    public static class JSON {
        /**
         * Header name for sending device logs.
         */
        public static final String SEND_LOGS_HEADER_NAME = "Ping-Mobile-Logs";
        /**
         * Names of nested JSON objects rather than leaf fields; the METADATA nested class below
         * holds the keys found inside the metadata object.
         */
        public static final String METADATA_CLASS = "metadata";
        public static final String INSTALLED_APPLICATION_CLASS_NAME = "installedApplication";
        public static final String ACTIVE_DEVICES_PUBLIC_DATA = "public";
        public static final String ACTIVE_DEVICES_CLASS_NAME = "devices";
        /**
         * Instructs the receiver to reset the Safety Net cache.
         */
        public static final String SHOULD_RESET_SAFETY_NET_CACHE = "shouldInvalidatePosture";
        /**
         * Generic error keys; ServerErrorDetailsModel in this package binds CODE, TARGET, MESSAGE
         * and INNER_ERROR from this group.
         */
        public static final String ID = "id";
        public static final String CODE = "code";
        public static final String TARGET = "target";
        public static final String MESSAGE = "message";
        public static final String DETAILS = "details";
        public static final String INNER_ERROR = "innerError";
        public static final String ACTUAL = "actual";
        public static final String EXPECTED = "expected";

        /**
         * ACTIVATION_TOKEN_KEY shares the literal "pairingKey" with ERROR_TARGET_PAIRING_KEY and
         * ENROLLMENT.PAIRING_KEY, but each is a separate constant, so editing one leaves the
         * others unchanged.
         */
        public static final String FCM_REGISTRATION_TOKEN_KEY = "pushToken";
        public static final String ACTIVATION_TOKEN_KEY = "pairingKey";
        /**
         * The key for the server public key field.
         */
        public static final String SERVER_PUBLIC_KEY = "serverPublicKey";
        /**
         * The key "status" recurs in several nested groups (FINALIZE_PAIR_RESPONSE, LOGS, DEVICE,
         * ENROLLMENT); each copy serves its own payload and must be changed separately.
         */
        public static final String RESPONSE_STATUS = "status";
        /**
         * Shares its simple name with the enum PingOneDataModel.USER_ACTION, so references must
         * qualify it through JSON to get this string.
         */
        public static final String USER_ACTION = "action";
        public static final String AUTH_METHOD = "method";

        public static final String POSTURE_MODEL_NAME = "devicePosture";


        /**
         * The key name for the REST error type.
         */
        public static final String ERROR_TYPE_KEY = "type";
        /**
         * The key name for the REST error target field. Contains the token pairing key.
         */
        public static final String ERROR_TARGET_PAIRING_KEY = "pairingKey";
        public static final String ERROR_TARGET_BUNDLE_ID = "bundleId";
        /**
         * Error message type.
         */
        public static final String ERROR_INNER_ACK_TIMEOUT = "push_confirmation_timed_out";
        /**
         * Key for the internal error code.
         */
        public static final String ERROR_CODE_INTERNAL_KEY = "InternalErrorCode";
        /**
         * Key for the internal error.
         */
        public static final String ERROR_INTERNAL_ERROR_KEY = "InternalError";

        /**
         * Device posture structure
         */
        public static final class POSTURE {
            /**
             * TYPE and METADATA repeat literals used at the JSON level but belong to the posture
             * structure; NONCE matches ATTESTATION.NONCE, while TIMESTAMP here is "timestamp" and
             * ATTESTATION's is "timestampMs".
             */
            public static final String TYPE = "type";
            public static final String DATA = "data";
            public static final String METADATA = "metadata";
            public static final String SAFETYNET_TIMER = "safetynetTimer";
            public static final String DETECTION_DELTA = "detectionDelta";
            public static final String CLOCK = "clock";
            public static final String REASON_TYPE = "reason_type";
            public static final String REASON = "reason";
            public static final String NONCE = "nonce";
            public static final String TIMESTAMP = "timestamp";
        }

        /**
         * SafetyNet Attestation keys
         */
        public static final class ATTESTATION {
            /**
             * PingOnePostureModel binds POSTURE, NONCE, PACKAGE_NAME and
             * APK_CERTIFICATE_DIGEST_SHA from this group.
             */
            public static final String POSTURE = "posture";
            public static final String NONCE = "nonce";
            public static final String TIMESTAMP = "timestampMs";
            public static final String PACKAGE_NAME = "apkPackageName";
            public static final String APK_CERTIFICATE_DIGEST_SHA = "apkCertificateDigestSha256";
            public static final String APK_DIGEST_SHA = "apkDigestSha256";
            public static final String CTS_PROFILE_MATCH = "ctsProfileMatch";
            public static final String BASIC_INTEGRITY = "basicIntegrity";
            public static final String ERROR = "error";
            public static final String ADVICE = "advice";
            public static final String EVALUATION_TYPE = "evaluationType";
            public static final String POSTURE_EXPIRATION_TIME = "postureExpirationTime";
        }

        /**
         * OTP model keys
         */
        public static final class OTP_MODEL {
            public static final String TOTP = "totp";
            public static final String SECRET = "secret";
            public static final String WINDOW_STEP_SIZE = "windowStepSize";
        }

        /**
         * Auth/Pairing Response Errors
         */
        public static final class AUTHENTICATION {
            /**
             * Same literal as JSON.CODE, kept as its own constant for authentication and pairing
             * responses.
             */
            public static final String CODE = "code";
        }



        /**
         * Finalize pairing constants
         */
        public static final class FINALIZE_PAIR_VALUES {
            /**
             * These hold values, not key names, so they match field contents rather than field
             * names.
             */
            public static final String COMPLETED = "COMPLETED";
            public static final String FAILED = "FAILED";
        }

        /**
         * Finalize pairing response only
         */
        public static final class FINALIZE_PAIR_RESPONSE {
            /**
             * Mixes key names, STATUS through ERROR_CODE, with the capitalized values PUSH,
             * ONE_TIME_PASSCODE and UNKNOWN, which are field contents rather than keys.
             */
            public static final String STATUS = "status";
            public static final String AUTHENTICATORS = "authenticators";
            public static final String TYPE = "type";
            public static final String ERROR_MESSAGE = "errorMessage";
            public static final String ERROR_CODE = "errorCode";
            public static final String PUSH = "Push";
            public static final String ONE_TIME_PASSCODE = "OneTimePasscode";
            public static final String UNKNOWN = "Unknown";
        }

        /**
         * Token pairing state.
         */
        public static final class PAIRING_STATUS {
            /**
             * Values, not keys; COMPLETED has the same literal as FINALIZE_PAIR_VALUES.COMPLETED
             * but is a separate constant.
             */
            public static final String PENDING_ACK = "PENDING_ACK";
            public static final String COMPLETED = "COMPLETED";
        }

        /**
         * Device logs JSON keys.
         */
        public static final class LOGS {
            /**
             * Package-private, so only classes in this package, such as PingOneLogsModel, can bind
             * to these keys.
             */
            static final String STATUS = "status";
            static final String LEVEL = "level";
            static final String SUPPORT_ID = "supportId";
            static final String RECEIVED_AT = "receivedAt";

        }
        public static final class TIMEOUT {
            /**
             * Package-private keys, reachable only from mapped classes in this package.
             */
            static final String DURATION = "duration";
            static final String STARTED_AT = "startedAt";

        }
        public static final class DEVICE {

            /**
             * DEVICE_USER and DEVICE_APPLICATION reuse literals that appear elsewhere ("user" is
             * unique here, "application" matches METADATA.APP_CLASS_NAME), each kept as its own
             * constant.
             */
            static final String ID = "id";
            static final String DEVICE_ENVIRONMENT = "environment";
            static final String DEVICE_LOGS = "logs";
            static final String DEVICE_STATUS = "status";
            static final String DEVICE_CREATED = "createdAt";
            static final String DEVICE_UPDATED = "updatedAt";
            static final String DEVICE_USER = "user";
            static final String DEVICE_APPLICATION = "application";

        }

        public static final class ENROLLMENT {

            /**
             * Bound by PingOneEnrollment, where ERROR maps to a nested error object rather than a
             * plain string.
             */
            static final String PAIRING_KEY = "pairingKey";
            static final String STATUS = "status";
            static final String ERROR = "error";

        }

        /**
         * PingOne Push service notification supported types.
         */
        public static final class PUSH_TYPE {
            /**
             * Values rather than keys, matched as exact strings including case and underscore.
             */
            public static final String PUSH_TYPE_AUTH = "authentication";
            public static final String PUSH_TYPE_DRY = "dry";
            public static final String PUSH_TYPE_EXTRA = "extra_verification";
        }

        /**
         * Visibility is mixed: PUSH_APPS_DATA_KEY, PUSH_DATA_KEY and AUTH_TIMEOUT_CLASS_NAME are
         * public, while the other keys are reachable only within this package.
         */
        public static final class PUSH_DATA {
            public static final String PUSH_APPS_DATA_KEY = "apps";
            public static final String PUSH_DATA_KEY = "PingOne";

            static final String PUSH_DATA_TYPE = "type";
            static final String PUSH_DATA_LINKS = "_links";
            static final String PUSH_DATA_LINKS_PUSH_CHECK = "push.check";
            static final String PUSH_DATA_LINK_URL = "href";
            static final String PUSH_DATA_LINK_TYPE = "content-type";
            static final String PUSH_DATA_CLIENT_CONTEXT = "client-context";
            public static final String AUTH_TIMEOUT_CLASS_NAME = "timeout";
            static final String PUSH_PERMISSION_ALLOW_PUSH = "allowPushNotification";


        }

        public static final class INSTALLED_APPLICATION {
            static final String INSTALLED_APP_ID = "id";
            static final String INSTALLED_APP_PUSH_TOKEN = "pushToken";

        }

        /**
         * The class-name constants are public, while the field keys inside each object are
         * package-private and can be bound only by classes in this package.
         */
        public static class METADATA {
            public static final String OS_CLASS_NAME = "os";
            public static final String MODEL_CLASS_NAME = "model";
            public static final String APP_CLASS_NAME = "application";
            static final String NAME = "name";
            static final String MANUFACTURER = "manufacturer";
            static final String API_VERSION = "apiVersion";
            static final String SDK_VERSION = "sdkVersion";
            static final String IS_LOCK_ENABLED = "lockEnabled";
            static final String DEVICE_LOCALE = "locale";
            static final String NETWORK_TYPE = "networkType";
            static final String NETWORKS_INFO = "networksInfo";

            public static final String MOBILE_DEVICE_CLASS_NAME = "mobileDevice";
            public static final String PERMISSIONS_CLASS_NAME = "permissions";

            public static final class PERMISSIONS {
                static final String CAMERA = "camera";
                static final String LOCATION = "location";
                static final String BLUETOOTH = "bluetooth";
                static final String NOTIFICATION = "notification";
                static final String BACKGROUND_DATA = "background";
            }

            public static final class MOBILE_DEVICE {
                static final String PUBLIC_KEY = "publicKey";
                static final String PUBLIC_KEY_ALGORITHM = "publicKeyAlg";
                static final String ENCRYPTION_PUBLIC_KEY = "encPublicKey";
                static final String ENCRYPTION_PUBLIC_KEY_ALGORITHM = "encPublicKeyAlg";
                /**
                 * Another "id" key, separate from JSON.ID, DEVICE.ID and
                 * INSTALLED_APPLICATION.INSTALLED_APP_ID.
                 */
                static final String MOBILE_DEVICE_ID = "id";
                static final String MOBILE_DEVICE_MARKETING_NAME = "marketingName";
            }

            public static final class APP {
                static final String APP_BUNDLE_ID = "bundleId";
                static final String APP_NAME = "name";
                static final String APP_VERSION = "version";
            }

            public static class MODEL {
                static final String MODEL_NAME = "name";
                static final String MODEL_MARKETING_NAME = "marketingName";
            }

            public static class OS {
                static final String OS_VERSION = "version";
                static final String OS_TYPE = "type";
            }
        }

        /**
         * JOSE data model header keys.
         */
        public static class JOSE_HEADER {
            /**
             * Package-private header keys, reachable only from classes in this package.
             */
            static final String KID = "kid";
            static final String ALG = "alg";
            static final String TYPE = "typ";
        }

        /**
         * JOSE data model payload's body.
         */
        public static class JOSE_BODY {
            /**
             * Short claim names mapped to longer constant names, such as "iss" as APPLICATION_ID;
             * ENROLLMENT's literal "p1.enrollment" is one key that contains a dot.
             */
            public static final String FINGERPRINT = "fnp";
            public static final String APPLICATION_ID = "iss";
            public static final String DEVICE_ID = "dvc";
            public static final String JWT_ID = "jti";
            public static final String EXPIRES_AT = "exp";
            public static final String ENROLLMENT = "p1.enrollment";
            public static final String OTP = "otp";

        }

        /**
         * 'Send-logs' REST service headers.
         */
        public static class SEND_LOGS_HEADER {
            /**
             * Adds "sha256", "supportId" and "iat" to claim names that JOSE_BODY also defines; the
             * repeated literals are independent constants.
             */
            public static final String SHA256 = "sha256";
            public static final String SUPPORT_ID = "supportId";
            public static final String APPLICATION_ID = "iss";
            public static final String FNP = "fnp";
            public static final String DVC = "dvc";
            public static final String JWT_ID = "jti";
            public static final String EXPIRES_AT = "exp";
            public static final String IAT = "iat";
        }

        /**
         * A plain member of JSON, declared after the nested classes and not inside JOSE_BODY.
         */
        public static final String JOSE_BODY_KEY = "body";
    }
}
