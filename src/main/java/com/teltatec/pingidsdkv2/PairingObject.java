package com.teltatec.pingidsdkv2;

import android.content.Context;

/**
 * A pairing key carried by an id token; approving it pairs the device with that key.
 */
public class PairingObject {
    private final String pairingKey;

    public PairingObject(String pairingKey) {
        this.pairingKey = pairingKey;
    }

    public void approve(Context context, PingOne.PingOneSDKPairingCallback callback) {
        PingOne.startPairing(context, pairingKey, callback);
    }
}
