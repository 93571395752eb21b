package com.teltatec.pingidsdkv2.communication.models;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class MobilePayloadMetaData {
    @SerializedName(JSON.METADATA.APP_CLASS_NAME)
    MobilePayloadApplication mobilePayloadApplication = new MobilePayloadApplication();

    static class MobilePayloadApplication {
        @SerializedName(JSON.METADATA.APP.APP_BUNDLE_ID)
        String applicationBundleId;
    }
}
