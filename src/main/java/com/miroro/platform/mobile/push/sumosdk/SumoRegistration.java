/*
 * Picks a push channel for this device and records it with Sumo, on a fresh thread per call.
 * registerDevice uses a GCM token when Play Services report success and MQTT isn't forced, and
 * otherwise falls back to the configured broker address. It then either reuses the stored
 * registration, if it is recent and matches, or posts the device and saves the ID that comes back.
 * A profile updated earlier without a device ID is associated right after a successful post,
 * through associationNeeded and the stored profile ID. Every outcome goes through onSuccess or
 * onError, which log and then tell the handler if there is one.
 */
package com.miroro.platform.mobile.push.sumosdk;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.iid.InstanceID;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDevice;
import com.miroro.platform.mobile.push.sumosdk.model.SumoDeviceTypes;
import com.miroro.platform.mobile.push.sumosdk.model.SumoProfile;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceService;
import com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileService;
import com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileUpdateHandler;
import com.miroro.platform.mobile.push.sumosdk.utils.SumoLog;

import java.io.IOException;
import java.util.UUID;

/**
 * Registers this device with Sumo for GCM pushes when Google Play Services are there and MQTT isn't
 * forced, else for MQTT pushes through the configured broker.
 */
class SumoRegistration {

    /**
     * Set when a profile was updated before this device had an ID; the next registration then
     * associates the device with the stored profile. Writers lock on this class.
     */
    static volatile Boolean associationNeeded = false;

    /**
     * Converts deviceRegistrationFrequency, counted in hours, into milliseconds: a frequency of 48
     * gives 48 × 3,600,000 = 172,800,000 ms.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;

    /**
     * Runs off the caller's thread; the handler, if any, gets the device ID or the error.
     */
    static void register(final Context context, final SumoOptions options, final SumoDeviceUpdateHandler handler) {
        // Each call starts its own thread, so two calls can register at the same time and nothing
        // orders them.
        new Thread(new Runnable() {
            @Override
            public void run() {
                registerDevice(context, options, handler);
            }
        }).start();
    }

    private static void registerDevice(final Context context, final SumoOptions options, final SumoDeviceUpdateHandler handler) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // An empty broker string counts as no broker, the same as null, and this flag decides
        // every fallback below.
        boolean mqttAvailable = options.getMqttBroker() != null && options.getMqttBroker().length() > 0;
        String deviceType = SumoDeviceTypes.android.toString();
        String pushAddress = null;

        if (status == ConnectionResult.SUCCESS && !options.forceMqtt()) {
            try {
                // This is the only way pushAddress becomes a token. On IOException it stays null
                // and control falls through to the MQTT branch, or stops with an error when there
                // is no broker.
                pushAddress = InstanceID.getInstance(context).getToken(options.getGcmSenderId(), "GCM");
            } catch (IOException e) {
                SumoLog.e("Can't get a GCM token", e);
                if (!mqttAvailable) {
                    onError(handler, SumoErrors.GENERAL_ERROR, "Can't get a GCM token {" + e.getMessage() + "}");
                    return;
                }
                // Play Services succeeded on this path, so the MQTT branch below sends no Play
                // Services warning and this GENERAL_ERROR warning is the only one the handler
                // gets.
                if (handler instanceof SumoChargeHandler) {
                    ((SumoChargeHandler) handler).onWarning(SumoErrors.GENERAL_ERROR, "Can't get a GCM token, using MQTT {" + e.getMessage() + "}");
                }
            }
        }

        // Still null when Play Services are missing, when MQTT is forced, or when the token failed
        // with a broker configured.
        if (pushAddress == null) {
            if (!mqttAvailable) {
                onError(handler, SumoErrors.GOOGLE_PLAY_SERVICES_AND_MQTT_ARE_MISSING, SumoErrors.GOOGLE_PLAY_SERVICES_AND_MQTT_ARE_MISSING_MSG);
                return;
            }
            // Forcing MQTT while Play Services are present gives no warning; only a non-success
            // status does.
            if (status != ConnectionResult.SUCCESS && handler instanceof SumoChargeHandler) {
                ((SumoChargeHandler) handler).onGooglePlayServicesWarning(status);
            }
            deviceType = SumoDeviceTypes.mqtt.toString();
            pushAddress = options.getMqttBroker();
        }

        final SumoDevice device = SumoPreferences.getDevice(context);
        long age = System.currentTimeMillis() - SumoPreferences.getDeviceLastUpdateTs(context);
        // All four checks must pass to skip the request. With a frequency of 0 the limit is 0 ms
        // and age is never below it, so every charge posts the device.
        if (device.isDeviceIdSet() && deviceType.equals(device.getDeviceType()) && pushAddress.equals(device.getPushAddress())
                && age < options.getDeviceRegistrationFrequency() * HOUR_MS) {
            SumoLog.d("Device registered " + age + " ms ago, not registering again");
            onSuccess(handler, device.getDeviceId());
            return;
        }

        // The stored device keeps its ID, if it has one, so the post updates that device rather
        // than making a new one, unless Sumo doesn't know the ID.
        device.setDeviceType(deviceType);
        device.setPushAddress(pushAddress);
        new SumoDeviceService(options).updateDevice(device, new SumoDeviceUpdateHandler() {
            @Override
            public void onSuccess(final UUID deviceId) {
                device.setDeviceId(deviceId);
                // The device is saved before the handler hears anything, so a failed association
                // below still leaves the new ID stored.
                SumoPreferences.saveDevice(device, context);
                UUID profileId = SumoPreferences.getProfileId(context);
                // Without a pending association or a stored profile ID, registration ends here
                // with the device ID.
                if (!associationNeeded || profileId == null) {
                    SumoRegistration.onSuccess(handler, deviceId);
                    return;
                }
                SumoProfile profile = new SumoProfile();
                profile.setProfileId(profileId);
                new SumoProfileService(options).updateProfileAndAssociateDevice(profile, device, new SumoProfileUpdateHandler() {
                    @Override
                    public void onSuccess(UUID profileId) {
                        // The flag is cleared only after the association succeeds, so a failure
                        // leaves it pending for the next registration.
                        synchronized (SumoRegistration.class) {
                            associationNeeded = false;
                        }
                        // The handler gets the device ID here, not the profile ID.
                        SumoRegistration.onSuccess(handler, deviceId);
                    }

                    @Override
                    public void onError(int statusCode, String responseMessage) {
                        SumoRegistration.onError(handler, statusCode, responseMessage);
                    }
                });
            }

            @Override
            public void onError(int statusCode, String responseMessage) {
                SumoRegistration.onError(handler, statusCode, responseMessage);
            }
        });
    }

    private static void onSuccess(SumoDeviceUpdateHandler handler, UUID deviceId) {
        SumoLog.d("Device registered with ID {" + deviceId + "}");
        if (handler != null) {
            handler.onSuccess(deviceId);
        }
    }

    private static void onError(SumoDeviceUpdateHandler handler, int code, String message) {
        SumoLog.e("Device registration failed {" + code + "} {" + message + "}");
        if (handler != null) {
            handler.onError(code, message);
        }
    }
}
