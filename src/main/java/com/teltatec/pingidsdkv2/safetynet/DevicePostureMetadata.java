/*
 * Holds timing metadata attached to a device posture. Gson writes the fields as safetynetTimer,
 * detectionDelta and clock; the clock value is fixed when the object is constructed.
 */
package com.teltatec.pingidsdkv2.safetynet;

import com.google.gson.annotations.SerializedName;

public class DevicePostureMetadata{
    @SerializedName("safetynetTimer")
    private float safetyNetTimer;
    @SerializedName("detectionDelta")
    private int detectionDelta;
    @SerializedName("clock")
    private final long timestamp = System.currentTimeMillis();


    public void setSafetyNetTimer(float safetyNetTimer) {
        this.safetyNetTimer = safetyNetTimer;
    }

    public void setDetectionDelta(int detectionDelta) {
        this.detectionDelta = detectionDelta;
    }

}
