package attestation;

// Has no fields, so it serializes to an empty JSON object
public class AndroidPostureInfo {

}
