package com.miroro.platform.mobile.push.sumosdk.service.profile;

import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;

/**
 * Receives a profile as Sumo holds it, or the error.
 */
public interface SumoProfileResponseHandler {
    void onSuccess(SumoProfile profile);

    void onError(int statusCode, String responseMessage);
}
