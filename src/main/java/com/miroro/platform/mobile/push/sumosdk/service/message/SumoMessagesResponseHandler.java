package com.miroro.platform.mobile.push.sumosdk.service.message;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Receives the messages sent to a profile, each as Sumo holds it, or the error.
 */
public interface SumoMessagesResponseHandler {
    void onSuccess(ArrayList<JSONObject> messages);

    void onError(int statusCode, String responseMessage);
}
