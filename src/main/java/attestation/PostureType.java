/*
 * Names the two posture kinds and the type string each writes into a DevicePosture.
 */
package attestation;

public enum PostureType {
    ANDROID("android"),
    SAFETY_NET("safetynet");

    private final String value;

    PostureType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
