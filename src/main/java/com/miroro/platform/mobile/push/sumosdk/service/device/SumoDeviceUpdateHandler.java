package com.miroro.platform.mobile.push.sumosdk.service.device;

/**
 * Receives the result of a device update: the device ID that Sumo holds it under, or the error.
 */
public interface SumoDeviceUpdateHandler {
    void onSuccess(java.util.UUID deviceId);

    void onError(int statusCode, String responseMessage);
}
