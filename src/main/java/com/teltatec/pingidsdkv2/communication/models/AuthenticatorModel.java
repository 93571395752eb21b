/*
 * Holds one authenticator's type, status and error details as parsed from a response. The type and
 * status getters never return null.
 */
package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.types.EnumAuthenticatorResponse;

public class AuthenticatorModel {

    @SerializedName("type")
    private EnumAuthenticatorResponse.AuthenticatorType type;

    @SerializedName("status")
    private EnumAuthenticatorResponse.AuthenticatorStatus status;

    @SerializedName("errorMessage")
    String errorMessage;

    @SerializedName("errorCode")
    String errorCode;

    public AuthenticatorModel() {
    }

    /**
     * A type missing from the parsed data is replaced by unknown and written back into the field.
     * Later calls then return the same value without checking again.
     */
    public EnumAuthenticatorResponse.AuthenticatorType getType() {
        if(type == null){
            type = EnumAuthenticatorResponse.AuthenticatorType.unknown;
        }
        return type;
    }

    /**
     * Applies the same null-to-unknown fallback as getType, here to the status.
     */
    public EnumAuthenticatorResponse.AuthenticatorStatus getStatus() {
        if(status == null){
            status = EnumAuthenticatorResponse.AuthenticatorStatus.unknown;
        }
        return status;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
