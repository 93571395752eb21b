/*
 * Header fields for a log upload. jti, exp and iat are fixed at construction, and iss, fnp, dvc,
 * sha256 and the support id are set through setters. jti is a random UUID for each instance.
 */
package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

public class SendLogsRequestHeader extends PingOneHeader {

    @SerializedName("iss")
    private String iss;


    @SerializedName("fnp")
    private String fnp;


    @SerializedName("dvc")
    private String dvc;


    @SerializedName("sha256")
    private String sha256;

    @SerializedName("jti")
    private final String jti = UUID.randomUUID().toString();

    /**
     * The current time plus 120,000 ms, read when the object is built.
     */
    @SerializedName("exp")
    private final long exp = System.currentTimeMillis() + 2 * 60 * 1000;

    /**
     * A separate clock read from exp, so exp minus iat can differ slightly from 120,000 ms.
     */
    @SerializedName("iat")
    private final long iat = System.currentTimeMillis();

    @SerializedName("supportId")
    private String supportId;

    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    public void setSupportId(String supportId) {
        this.supportId = supportId;
    }

    public void setFnp(String fnp) {
        this.fnp = fnp;
    }

    public void setDvc(String dvc) {
        this.dvc = dvc;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }
}
