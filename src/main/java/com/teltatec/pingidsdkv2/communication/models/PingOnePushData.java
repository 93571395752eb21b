/*
 * Parcelable form of a push notification's payload: its type, client context, the links wrapper
 * and the authentication timeout, mapped from "type", "client-context", "_links" and "timeout".
 * Gson can build it from the push JSON, and it can then pass between Android components through a
 * Parcel and be rebuilt by CREATOR.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class PingOnePushData implements Parcelable {
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_TYPE)
    private String pushType;
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_CLIENT_CONTEXT)
    private String clientContext;
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_LINKS)
    private PingOneLinksModel pingOneLinksModel;
    @SerializedName(JSON.PUSH_DATA.AUTH_TIMEOUT_CLASS_NAME)
    private PingOneAuthTimeout timeout;

    public PingOnePushData(String pushType, String clientContext, PingOneLinksModel pingOneLinksModel, PingOneAuthTimeout timeout) {
        this.pushType = pushType;
        this.clientContext = clientContext;
        this.pingOneLinksModel = pingOneLinksModel;
        this.timeout = timeout;
    }

    /**
     * Reads in the exact order writeToParcel writes: two strings, then the links wrapper, then the
     * timeout.
     */
    protected PingOnePushData(Parcel in) {
        pushType = in.readString();
        clientContext = in.readString();
        // readValue is paired with writeValue, so a null wrapper round-trips as null; each class
        // loader must be able to load the type that was written.
        pingOneLinksModel = (PingOneLinksModel)in.readValue(PingOneLinksModel.class.getClassLoader());
        timeout = (PingOneAuthTimeout) in.readValue(PingOneAuthTimeout.class.getClassLoader());
    }

    public static final Creator<PingOnePushData> CREATOR = new Creator<PingOnePushData>() {
        @Override
        public PingOnePushData createFromParcel(Parcel in) {
            return new PingOnePushData(in);
        }

        @Override
        public PingOnePushData[] newArray(int size) {
            return new PingOnePushData[size];
        }
    };

    public String getPushType() {
        return pushType;
    }

    public String getClientContext() {
        return clientContext;
    }

    public PingOneLinksModel getPingOneLinksModel() {
        return pingOneLinksModel;
    }

    public PingOneAuthTimeout getTimeout() {
        return timeout;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the parcel format: changing it without matching the Parcel constructor
        // would place values into the wrong fields.
        dest.writeString(pushType);
        dest.writeString(clientContext);
        dest.writeValue(pingOneLinksModel);
        dest.writeValue(timeout);
    }
}
