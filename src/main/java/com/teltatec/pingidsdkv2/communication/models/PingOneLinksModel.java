/*
 * Wraps the single "push.check" link object so it can travel through Gson and through a Parcel.
 * The nested PingOneLinkModel is written and read as a tagged value, so a null link survives the
 * round trip.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.PingOneDataModel.JSON;

public class PingOneLinksModel implements Parcelable {
    @SerializedName(JSON.PUSH_DATA.PUSH_DATA_LINKS_PUSH_CHECK)
    private PingOneLinkModel linkModel;

    public PingOneLinksModel(PingOneLinkModel linkModel) {
        this.linkModel = linkModel;
    }


    protected PingOneLinksModel(Parcel in) {
        // readValue needs a class loader able to load PingOneLinkModel and must pair with
        // writeValue in writeToParcel, which records the value's type, or a null marker, before
        // its data.
        linkModel = (PingOneLinkModel)in.readValue(PingOneLinkModel.class.getClassLoader());
    }

    public static final Creator<PingOneLinksModel> CREATOR = new Creator<PingOneLinksModel>() {
        @Override
        public PingOneLinksModel createFromParcel(Parcel in) {
            return new PingOneLinksModel(in);
        }

        @Override
        public PingOneLinksModel[] newArray(int size) {
            return new PingOneLinksModel[size];
        }
    };

    public PingOneLinkModel getLinkModel() {
        return linkModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(linkModel);
    }

}
