/*
 * Reports the device model from Build.MODEL, read once in the constructor. It also carries an
 * optional marketing name that stays null until setMarketingName is called.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

public class MobileModelData {


    @SerializedName("name")
    private final String modelName;
    @SerializedName("marketingName")
    private String marketingName;

    public MobileModelData() {
        modelName = Build.MODEL;
    }

    public void setMarketingName(String marketingName) {
        this.marketingName = marketingName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getMarketingName() {
        return marketingName;
    }
}
