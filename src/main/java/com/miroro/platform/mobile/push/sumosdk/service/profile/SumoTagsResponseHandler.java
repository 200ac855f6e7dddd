package com.miroro.platform.mobile.push.sumosdk.service.profile;

import java.util.ArrayList;

/**
 * Receives the tags of a profile, or the error.
 */
public interface SumoTagsResponseHandler {
    void onSuccess(ArrayList<String> tags);

    void onError(int statusCode, String responseMessage);
}
