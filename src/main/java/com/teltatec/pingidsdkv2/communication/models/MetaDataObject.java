/*
 * Wraps a freshly built MetaData under the "metadata" key and turns it into JSON with a default
 * Gson. That Gson leaves out null fields, such as the unset device name.
 */
package com.teltatec.pingidsdkv2.communication.models;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class MetaDataObject {


    @SerializedName("metadata")
    private MetaData metaData;

    public MetaDataObject(Context c) {
        metaData = new MetaData();
        metaData.setOs(new OsData());
        metaData.setApp(new AppData(c));
        metaData.setModel(new MobileModelData());
        metaData.setPermissionsModel(new PermissionsModel(c));
    }

    public String toJsonString(){
        Gson gson = new Gson();
         return gson.toJson(this);
    }

    public MetaData getMetaData() {
        return metaData;
    }
}
