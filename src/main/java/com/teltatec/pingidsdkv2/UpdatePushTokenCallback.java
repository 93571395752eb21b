/*
 * Handles the server's reply to a push-token update. On success it saves the new token, encrypted,
 * through SecurePreferences and reports completion with no error. On a server error or a transport
 * failure it reports an error and leaves the stored token unchanged.
 */
package com.teltatec.pingidsdkv2;

import android.content.Context;

import errors.ErrorFactory;
import pingid.network.ResponseCallback;

class UpdatePushTokenCallback implements ResponseCallback {
    final Context context;
    final String pushToken;
    final PingOne.PingOneSDKCallback callback;

    UpdatePushTokenCallback(PingOneFlowManager owner, final Context context, final String pushToken,
                            final PingOne.PingOneSDKCallback callback) {
        this.context = context;
        this.pushToken = pushToken;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String responseBody) {
        // Saved only after the server has accepted it, so the stored token matches what the server
        // holds.
        SecurePreferences.getInstance().setFcmRegistrationToken(context, pushToken);
        callback.onComplete(null);
    }

    @Override
    public void onError(int statusCode, String responseBodyString) {
        callback.onComplete(ErrorFactory.createServerError(ErrorFactory.ErrorCode.ERROR_SERVER_ERROR_UPDATE.getCode(), responseBodyString));
    }

    @Override
    public void onFailure(Throwable e) {
        callback.onComplete(ErrorFactory.createErrorFromThrowable(e));
    }
}
