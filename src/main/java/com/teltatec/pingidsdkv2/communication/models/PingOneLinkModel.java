/*
 * Parcelable holder for a link's URL and content type, mapped from the "href" and "content-type"
 * keys. The same object can come from Gson or be passed between Android components through a
 * Parcel, rebuilt by CREATOR.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class PingOneLinkModel implements Parcelable {
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_LINK_URL)
    private String url;
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_LINK_TYPE)
    private String contentType;


    public PingOneLinkModel(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }

    /**
     * Reads in the same order writeToParcel writes, url then contentType; swapping either side
     * would swap the two values on the receiving end.
     */
    protected PingOneLinkModel(Parcel in) {
        url = in.readString();
        contentType = in.readString();
    }

    /**
     * Android rebuilds Parcelable objects through this static field, which must be named CREATOR.
     */
    public static final Creator<PingOneLinkModel> CREATOR = new Creator<PingOneLinkModel>() {
        @Override
        public PingOneLinkModel createFromParcel(Parcel in) {
            return new PingOneLinkModel(in);
        }

        @Override
        public PingOneLinkModel[] newArray(int size) {
            return new PingOneLinkModel[size];
        }
    };

    public String getUrl() {
        return url;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(contentType);
    }
}
