/*
 * Handles the server's reply to a finalize-pairing request. On success it parses the body with
 * Gson and sets the totp_state flag when a one-time-passcode authenticator has completed. It then
 * saves the data center through the owner, marks the device as paired in SecurePreferences, and
 * reports to the caller. On a server error or a transport failure, it reports an error first and
 * then clears the pairing data through the owner. The runtime type of the callback decides which
 * onComplete form is called on every path.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;

import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.communication.beans.FinalizePairingResponse;
import com.teltatec.pingidsdkv2.communication.models.AuthenticatorModel;
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;
import com.teltatec.pingidsdkv2.types.PairingInfo;

import errors.ErrorFactory;
import pingid.network.ResponseCallback;

import java.util.ArrayList;

class FinalizePairingCallback implements ResponseCallback {


    /**
     * Provides storeDataCenter on success, and is passed to clearPairingData after an error or a
     * failure.
     */
    final PingOneFlowManager owner;
    final Context context;
    final String pairingKey;
    /**
     * A PingOneSDKPairingCallback receives pairing info plus an error. Any other callback receives
     * a single error argument, which is null on success.
     */
    final PingOne.PingOneSDKCallback callback;
    /**
     * Passed unchanged to a pairing callback on success. The error paths build their own error
     * instead of using it.
     */
    final PingOneSDKError error;

    FinalizePairingCallback(PingOneFlowManager owner, final Context context, final String pairingKey,
                            final PingOne.PingOneSDKCallback callback, PingOneSDKError error) {
        this.owner = owner;
        this.context = context;
        this.pairingKey = pairingKey;
        this.callback = callback;
        this.error = error;
    }

    @Override
    public void onSuccess(String responseBody) {
        // Stays null when the body parses to null or has no authenticators field. PairingInfo is
        // then built from null.
        ArrayList<AuthenticatorModel> authenticatorModelArrayList = null;
        FinalizePairingResponse finalizePairingResponse =
                new Gson().fromJson(responseBody, FinalizePairingResponse.class);
        if (finalizePairingResponse != null) {
            authenticatorModelArrayList = finalizePairingResponse.getAuthenticators();
        }
        // Remember when a one-time passcode authenticator has completed pairing
        if (authenticatorModelArrayList != null) {
            for (AuthenticatorModel authenticatorModel : authenticatorModelArrayList) {
                // Type and status are matched by enum name, ignoring case. A match sets
                // totp_state, the same entry SecurePreferences.getTotpState reads. A list with no
                // match leaves any earlier value as it was.
                if (authenticatorModel != null
                        && authenticatorModel.getType().name()
                        .equalsIgnoreCase(EnumAuthenticatorResponse.AuthenticatorType.one_time_passcode.name())
                        && authenticatorModel.getStatus().name()
                        .equalsIgnoreCase(EnumAuthenticatorResponse.AuthenticatorStatus.completed.name())) {
                    context.getSharedPreferences("pingidsdkv2.prefs", Context.MODE_PRIVATE).edit()
                            .putBoolean("totp_state", true).apply();
                }
            }
        }
        // The data center and paired status are saved before the callback runs, so code reacting
        // to completion already sees the device as paired.
        owner.storeDataCenter(context, pairingKey);
        SecurePreferences.getInstance().setPaired(context);

        if (callback instanceof PingOne.PingOneSDKPairingCallback) {
            ((PingOne.PingOneSDKPairingCallback) callback).onComplete(new PairingInfo(authenticatorModelArrayList), error);
        } else {
            callback.onComplete(null);
        }
    }

    @Override
    public void onError(int statusCode, String responseBodyString) {
        if (callback instanceof PingOne.PingOneSDKPairingCallback) {
            ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null,
                    ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_FINALIZE.getCode(), responseBodyString));
        } else {
            callback.onComplete(ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_FINALIZE.getCode(), responseBodyString));
        }
        // Pairing data is cleared only after the caller has been told of the error.
        PingOneFlowManager.clearPairingData(owner, context);
    }

    @Override
    public void onFailure(Throwable e) {
        if (callback instanceof PingOne.PingOneSDKPairingCallback) {
            ((PingOne.PingOneSDKPairingCallback) callback).onComplete(null,
                    ErrorFactory.createErrorFromThrowable(e));
        } else {
            callback.onComplete(ErrorFactory.createErrorFromThrowable(e));
        }
        PingOneFlowManager.clearPairingData(owner, context);
    }
}
