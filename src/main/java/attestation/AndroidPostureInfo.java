package attestation;

// Has no fields, so it serializes to an empty JSON object
public class AndroidPostureInfo {

    public AndroidPostureInfo() {
        // The time is read and thrown away; nothing is stored.
        System.currentTimeMillis();
    }

}
