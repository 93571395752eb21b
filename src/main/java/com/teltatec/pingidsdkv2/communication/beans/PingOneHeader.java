package com.teltatec.pingidsdkv2.communication.beans;

import com.google.gson.Gson;

/**
 * Base of the signed headers; Gson serializes the runtime class, so subclass fields are included.
 */
public abstract class PingOneHeader {
    public String toJsonString() {
        return new Gson().toJson(this);
    }
}
