/*
 * Error codes and messages that Sumo hands to callbacks' onError, such as GENERAL_ERROR when
 * options are missing.
 */
package com.miroro.platform.mobile.push.sumosdk;

public class SumoErrors {
    /* General Errors */
    public final static int GENERAL_ERROR = -1;
    public final static int GOOGLE_PLAY_SERVICES_AND_MQTT_ARE_MISSING = 1001;
    public final static String GOOGLE_PLAY_SERVICES_AND_MQTT_ARE_MISSING_MSG =
    		"Neither Google Play Services nor Sumo MQTT were found.  Can't register device.";
}
