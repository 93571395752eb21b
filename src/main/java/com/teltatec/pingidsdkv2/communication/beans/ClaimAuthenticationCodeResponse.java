/*
 * Holds the id that Gson reads from a claim-authentication-code reply.
 */
package com.teltatec.pingidsdkv2.communication.beans;

public class ClaimAuthenticationCodeResponse {
    private String id;

    public String getId() {
        return id;
    }
}
