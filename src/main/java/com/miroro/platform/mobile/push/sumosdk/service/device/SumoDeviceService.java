/*
 * Builds device requests for Sumo and turns their JSON replies into device objects or device IDs.
 * Every call goes through BaseWebService.executeAsync with the options given at construction.
 * updateDevice, optIn and optOut share deviceIdListener, which parses the returned deviceId, while
 * getDevice parses a whole device. Handlers may be null: replies are still parsed, just not
 * delivered.
 */
package com.miroro.platform.mobile.push.sumosdk.service.device;

import com.miroro.platform.mobile.push.sumosdk.SumoOptions;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.service.base.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Device calls to Sumo under /v1/devices. Each runs off the caller's thread and reports to its
 * handler, if one is given.
 */
public class SumoDeviceService {
    private static final String DEVICES = "/v1/devices";

    private final SumoOptions options;

    public SumoDeviceService(SumoOptions options) {
        this.options = options;
    }

    /**
     * Sends the set fields of the device. Without a device ID, or with one Sumo doesn't know, Sumo
     * makes a new device; the handler gets its ID.
     */
    public void updateDevice(SumoDevice device, SumoDeviceUpdateHandler handler) {
        // Only the fields the device marks as set go into the body, so a device with an ID and
        // type mqtt sends {"deviceId":"<id>","deviceType":"mqtt"}. An explicit optedIn false is
        // sent, while an unset one is left out.
        Map<String, Object> body = new HashMap<String, Object>();
        if (device.isDeviceIdSet()) {
            body.put("deviceId", device.getDeviceIdString());
        }
        if (device.isOptedInSet()) {
            body.put("optedIn", device.isOptedIn());
        }
        if (device.isPushAddressSet()) {
            body.put("pushAddress", device.getPushAddress());
        }
        if (device.isDeviceTypeSet()) {
            body.put("deviceType", device.getDeviceType());
        }
        BaseWebService.executeAsync(options, "POST", DEVICES, new JSONObject(body), deviceIdListener(handler));
    }

    public void getDevice(String deviceId, final SumoDeviceResponseHandler handler) {
        BaseWebService.executeAsync(options, "GET", DEVICES + "/" + deviceId, null, new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                JSONObject json = new JSONObject(response);
                SumoDevice device = new SumoDevice();
                // deviceId must be in the reply: getString throws JSONException when it is
                // missing, and that exception is thrown on to BaseWebService.
                device.setDeviceId(json.getString("deviceId"));
                if (json.has("optedIn")) {
                    device.setOptedIn(json.getBoolean("optedIn"));
                }
                // Missing fields fall back to null, so they stay unset, just as in a device that
                // never had them.
                device.setPushAddress(json.optString("pushAddress", null));
                device.setDeviceType(json.optString("deviceType", null));
                if (handler != null) {
                    handler.onSuccess(device);
                }
            }

            @Override
            public void onError(int code, String message) {
                if (handler != null) {
                    handler.onError(code, message);
                }
            }
        });
    }

    public void optIn(UUID deviceId, SumoDeviceUpdateHandler handler) {
        // Sends an empty JSON object as the body, and the reply is read like an update's.
        BaseWebService.executeAsync(options, "POST", DEVICES + "/" + deviceId + "/optIn", new JSONObject(), deviceIdListener(handler));
    }

    public void optOut(UUID deviceId, SumoDeviceUpdateHandler handler) {
        BaseWebService.executeAsync(options, "POST", DEVICES + "/" + deviceId + "/optOut", new JSONObject(), deviceIdListener(handler));
    }

    private static BaseWebService.ResponseListener deviceIdListener(final SumoDeviceUpdateHandler handler) {
        return new BaseWebService.ResponseListener() {
            @Override
            public void onSuccess(String response) throws JSONException {
                // A deviceId that isn't a UUID makes fromString throw IllegalArgumentException,
                // which is not a JSONException.
                UUID deviceId = UUID.fromString(new JSONObject(response).getString("deviceId"));
                if (handler != null) {
                    handler.onSuccess(deviceId);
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
