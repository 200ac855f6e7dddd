/*
 * Fetches a profile's messages, either all of them or those since a date, and hands them to the
 * handler as the JSON objects Sumo returned, in array order. Both calls share messagesListener and
 * run through BaseWebService.executeAsync.
 */
package com.miroro.platform.mobile.push.sumosdk.service.message;

import com.miroro.platform.mobile.push.sumosdk.SumoOptions;
import com.miroro.platform.mobile.push.sumosdk.service.base.BaseWebService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reads the messages sent to a profile, under /v1/profiles/{profileId}/messages, off the caller's
 * thread.
 */
public class SumoMessageService {
    private final SumoOptions options;

    public SumoMessageService(SumoOptions options) {
        this.options = options;
    }

    public void getMessages(String profileId, SumoMessagesResponseHandler handler) {
        BaseWebService.executeAsync(options, "GET", "/v1/profiles/" + profileId + "/messages", null, messagesListener(handler));
    }

    /**
     * Only the messages sent at or after sinceDate.
     */
    public void getMessages(String profileId, Date sinceDate, SumoMessagesResponseHandler handler) {
        // since is the date in milliseconds since the epoch, so a date 1,000 ms after the epoch
        // gives ?since=1000; sinceDate must not be null.
        BaseWebService.executeAsync(options, "GET", "/v1/profiles/" + profileId + "/messages?since=" + sinceDate.getTime(), null,
                messagesListener(handler));
    }

    private static BaseWebService.ResponseListener messagesListener(final SumoMessagesResponseHandler handler) {
        return new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                // The reply must be a top-level JSON array whose elements are all objects, or
                // JSONException is thrown; an empty array gives an empty list.
                JSONArray json = new JSONArray(response);
                ArrayList<JSONObject> messages = new ArrayList<JSONObject>();
                for (int i = 0; i < json.length(); i++) {
                    messages.add(json.getJSONObject(i));
                }
                if (handler != null) {
                    handler.onSuccess(messages);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (handler != null) {
                    handler.onError(code, message);
                }
            }
        };
    }
}
