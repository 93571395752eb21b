package com.teltatec.pingidsdkv2.types;

import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;

import java.util.ArrayList;

/**
 * What a finished pairing tells the app: the authenticators the server reported.
 */
public class PairingInfo {
    private final ArrayList<AuthenticatorModel> authenticators;

    public PairingInfo(ArrayList<AuthenticatorModel> authenticators) {
        this.authenticators = authenticators;
    }

    public ArrayList<AuthenticatorModel> getAuthenticators() {
        return authenticators;
    }
}
