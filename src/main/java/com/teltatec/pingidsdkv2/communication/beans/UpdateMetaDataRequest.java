/*
 * Builds the request that sends the device's current metadata to the "/metadata" service under the
 * "update_metadata" request type. The constructor runs the superclass setup with the context and
 * then builds a fresh MetaData object, which is serialized under the "metadata" key.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.teltatec.pingidsdkv2.communication.models.AppData;
import com.teltatec.pingidsdkv2.communication.models.MetaData;
import com.teltatec.pingidsdkv2.communication.models.MobileModelData;
import com.teltatec.pingidsdkv2.communication.models.OsData;
import com.teltatec.pingidsdkv2.communication.models.PermissionsModel;

public class UpdateMetaDataRequest extends Request {

    @SerializedName("metadata")
    private MetaData metaData;

    public UpdateMetaDataRequest(Context c) {
        super(c);
        fillMetaData(c);
    }

    /**
     * Gathers OS, model, app and permission details once, at construction time. They are not
     * refreshed later, so reporting a change needs a new request.
     */
    private void fillMetaData(Context c){
        metaData = new MetaData();
        metaData.setOs(new OsData());
        metaData.setModel(new MobileModelData());
        metaData.setApp(new AppData(c));
        metaData.setPermissionsModel(new PermissionsModel(c));
    }

    @Override
    public String getRequestType() {
        return "update_metadata";
    }

    @Override
    public String getServicePostfix() { return "/metadata"; }

    public MetaData getMetaData() { return metaData; }
}
