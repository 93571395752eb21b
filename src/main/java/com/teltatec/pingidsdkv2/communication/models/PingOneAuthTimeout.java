/*
 * Carries an authentication timeout, made of a duration and a start time, parsed from JSON and
 * passed between Android components as a Parcelable. Reading and writing the parcel must keep the
 * same field order.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PingOneAuthTimeout implements Parcelable{


    @SerializedName("duration")
    private Integer duration;
    @SerializedName("startedAt")
    private Long startedAt;

    /**
     * Reads the int and then the long, in the same order writeToParcel writes them. Swapping
     * either side would misread both values.
     */
    protected PingOneAuthTimeout(Parcel in) {
        duration = in.readInt();
        startedAt = in.readLong();
    }

    /**
     * Android uses this CREATOR to rebuild instances from a parcel through the protected
     * constructor, and to allocate arrays of them.
     */
    public static final Creator<PingOneAuthTimeout> CREATOR = new Creator<PingOneAuthTimeout>() {
        @Override
        public PingOneAuthTimeout createFromParcel(Parcel in) {
            return new PingOneAuthTimeout(in);
        }

        @Override
        public PingOneAuthTimeout[] newArray(int size) {
            return new PingOneAuthTimeout[size];
        }
    };

    public PingOneAuthTimeout(Integer duration, Long startedAt) {
        this.duration = duration;
        this.startedAt = startedAt;
    }

    public Integer getDuration() {
        return duration;
    }

    public Long getStartedAt() {
        return startedAt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(duration);
        dest.writeLong(startedAt);
    }
}
