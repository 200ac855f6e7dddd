package com.miroro.platform.mobile.push.sumosdk;

/**
 * Warnings of a device registration. A {@link com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler}
 * passed to Sumo.charge that also implements this interface receives them.
 */
public interface SumoChargeHandler {
    /**
     * Google Play Services can't be used, so the device registers for MQTT instead.
     * @param status the Play Services status code
     */
    void onGooglePlayServicesWarning(int status);

    void onWarning(int code, String message);
}
