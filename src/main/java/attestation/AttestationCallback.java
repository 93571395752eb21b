/*
 * Receives the posture an attestation produced, together with the nonce that attempt used.
 */
package attestation;

import com.teltatec.pingidsdkv2.safetynet.DevicePosture;

public interface AttestationCallback {
    void onResult(DevicePosture posture, byte[] nonce);

}
