package com.miroro.platform.mobile.push.sumosdk.service.profile;

import java.util.UUID;

/**
 * Receives the result of a profile update: the profile ID that Sumo holds it under, or the error.
 */
public interface SumoProfileUpdateHandler {
    void onSuccess(UUID profileId);

    void onError(int statusCode, String responseMessage);
}
