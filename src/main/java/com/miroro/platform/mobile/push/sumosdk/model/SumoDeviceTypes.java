package com.miroro.platform.mobile.push.sumosdk.model;

/**
 * How a device receives pushes: through GCM (android) or through an MQTT broker.
 */
public enum SumoDeviceTypes {
    android,
    mqtt
}
