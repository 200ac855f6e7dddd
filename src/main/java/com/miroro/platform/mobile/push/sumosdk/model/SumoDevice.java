package com.miroro.platform.mobile.push.sumosdk.model;

import java.util.UUID;

/**
 * A device as Sumo knows it. A field counts as set once it holds a value; only set fields are
 * stored and sent.
 */
public class SumoDevice {
    private UUID deviceId;
    private Boolean optedIn;
    private String pushAddress;
    private String deviceType;

    public UUID getDeviceId() {
        return deviceId;
    }

    /**
     * Empty when no device ID is set.
     */
    public String getDeviceIdString() {
        return deviceId != null ? deviceId.toString() : "";
    }

    /**
     * @param deviceId the ID in its string form; null clears it
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId != null ? UUID.fromString(deviceId) : null;
    }

    public void setDeviceId(UUID deviceId) {
        this.deviceId = deviceId;
    }

    public boolean isDeviceIdSet() {
        return deviceId != null;
    }

    public boolean isOptedIn() {
        return optedIn != null && optedIn;
    }

    public void setOptedIn(Boolean optedIn) {
        this.optedIn = optedIn;
    }

    public boolean isOptedInSet() {
        return optedIn != null;
    }

    public String getPushAddress() {
        return pushAddress;
    }

    public void setPushAddress(String pushAddress) {
        this.pushAddress = pushAddress;
    }

    public boolean isPushAddressSet() {
        return pushAddress != null;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public boolean isDeviceTypeSet() {
        return deviceType != null;
    }
}
