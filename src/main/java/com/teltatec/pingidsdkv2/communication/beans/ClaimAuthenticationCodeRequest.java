/*
 * Request body for claiming an authentication code. It has the common Request fields plus the
 * code, and is sent to the /authenticationCodes service path.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class ClaimAuthenticationCodeRequest extends Request {
    private static final String CLAIM_AUTH_CODE_REQUEST_URL_POSTFIX = "/authenticationCodes";

    /**
     * Serialized by Gson as "code", alongside the fields inherited from Request.
     */
    @SerializedName("code")
    private final String code;

    public ClaimAuthenticationCodeRequest(Context context, String code) {
        super(context);
        this.code = code;
    }

    @Override
    public String getRequestType() {
        return "claimAuthenticationCode";
    }

    @Override
    public String getServicePostfix() {
        return CLAIM_AUTH_CODE_REQUEST_URL_POSTFIX;
    }
}
