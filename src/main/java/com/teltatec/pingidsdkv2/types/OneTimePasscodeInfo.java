/*
 * Holds a one-time passcode together with its expiry and validity window, both expressed in
 * seconds.
 */
package com.teltatec.pingidsdkv2.types;

public class OneTimePasscodeInfo {


    private final double validUntil;
    private final String passCode;
    private final int windowSize;

    /**
     * validUntil arrives in milliseconds. The long division happens before widening to double, so
     * 1500 becomes 1.0 rather than 1.5.
     */
    public OneTimePasscodeInfo(String passCode, long validUntil, int windowSize) {
        this.passCode = passCode;
        // milliseconds to seconds
        this.validUntil = validUntil/1000;
        this.windowSize = windowSize;
    }

    public String getPasscode() {
        return passCode;
    }

    /**
     * Seconds from epoch
     */
    public double getValidUntil() {
        return validUntil;
    }


    /**
     * The window ends at validUntil; for example, 1000.0 minus a 30-second window gives 970.0.
     */
    public double getValidFrom() {
        return validUntil - windowSize;
    }

    /**
     * Window size in seconds
     */
    public int getTimeWindowSize() {
        return windowSize;
    }
}
