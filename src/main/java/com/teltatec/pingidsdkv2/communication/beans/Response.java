package com.teltatec.pingidsdkv2.communication.beans;

/**
 * Base of the server's replies.
 */
public abstract class Response {
}
