package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

public class DevicesRequest extends Request {

    public DevicesRequest(Context context) {
        super(context);
    }

    @Override
    public String getRequestType() {
        return "devices";
    }

    @Override
    public String getServicePostfix() {
        return "/devices";
    }
}
