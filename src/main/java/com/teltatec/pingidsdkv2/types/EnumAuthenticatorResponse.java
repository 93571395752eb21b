package com.teltatec.pingidsdkv2.types;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class EnumAuthenticatorResponse {

    public enum AuthenticatorType {
        @SerializedName(JSON.FINALIZE_PAIR_RESPONSE.PUSH) push,
        @SerializedName(JSON.FINALIZE_PAIR_RESPONSE.ONE_TIME_PASSCODE) one_time_passcode,
        @SerializedName(JSON.FINALIZE_PAIR_RESPONSE.UNKNOWN) unknown
    }

    public enum AuthenticatorStatus {
        @SerializedName(JSON.FINALIZE_PAIR_VALUES.COMPLETED) completed,
        @SerializedName(JSON.FINALIZE_PAIR_VALUES.FAILED) failed,
        unknown
    }
}
