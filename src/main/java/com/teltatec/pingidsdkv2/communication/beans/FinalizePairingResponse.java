/*
 * Gson target for the finalize-pairing reply. FinalizePairingCallback reads the authenticators
 * list from it.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;

import java.util.ArrayList;

public class FinalizePairingResponse {
    @SerializedName("authenticators")
    ArrayList<AuthenticatorModel> authenticators;

    @SerializedName("status")
    String status;

    public String getStatus() {
        return status;
    }

    public ArrayList<AuthenticatorModel> getAuthenticators() {
        return authenticators;
    }
}
