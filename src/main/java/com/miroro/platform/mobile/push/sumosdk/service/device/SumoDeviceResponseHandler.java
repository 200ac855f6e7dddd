package com.miroro.platform.mobile.push.sumosdk.service.device;

import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;

/**
 * Receives a device as Sumo holds it, or the error.
 */
public interface SumoDeviceResponseHandler {
    void onSuccess(SumoDevice device);

    void onError(int statusCode, String responseMessage);
}
