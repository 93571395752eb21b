/*
 * Handles the server's reply to a device posture upload. A successful reply is parsed with Gson,
 * and its timestamp is stored as the posture expiry that PingOneFlowManager.shouldCheckAttestation
 * compares with the current time in milliseconds. Transport failures are only logged.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;

import com.google.gson.Gson;
import com.teltatec.pingidsdkv2.communication.beans.DevicePostureResponse;

import pingid.network.ResponseCallback;

class AttestationCallback implements ResponseCallback {

    final Context context;

    AttestationCallback(PingOneFlowManager pingOneFlowManager, Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(String response) {
        final DevicePostureResponse devicePostureResponse = new Gson().fromJson(response, DevicePostureResponse.class);

        PingOneFlowManager.LOG.info("flow=[CHECK_ATTESTATION] message=\"storing server cache " + devicePostureResponse.getTimestamp() + "\"");

        // Until the clock passes this timestamp, shouldCheckAttestation returns false and no new
        // attestation is sent.
        SecurePreferences.getInstance().setPostureExpiry(context, devicePostureResponse.getTimestamp());
    }

    @Override
    public void onError(int statusCode, String message) {

    }

    @Override
    public void onFailure(Throwable t) {
        PingOneFlowManager.LOG.error("flow=[CHECK_ATTESTATION] message=\"exception is thrown\" error=" + t.getCause());
    }
}
