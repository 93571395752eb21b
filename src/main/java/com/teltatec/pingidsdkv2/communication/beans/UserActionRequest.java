/*
 * Request that reports a user action and its method. The caller supplies the target path instead
 * of the class fixing it.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

public class UserActionRequest extends Request {

    private String url;

    @SerializedName("action")
    private String userAction;

    @SerializedName("method")
    private String method;

    public UserActionRequest(Context c) {
        super(c);
    }

    @Override
    public String getRequestType() {
        return "user_action";
    }

    @Override
    public String getServicePostfix() {
        // Returns whatever setUrl stored, so the path is null until setUrl has been called.
        return url;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUserAction() {
        return userAction;
    }
}
