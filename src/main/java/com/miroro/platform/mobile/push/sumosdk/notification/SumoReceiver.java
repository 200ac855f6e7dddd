package com.miroro.platform.mobile.push.sumosdk.notification;

import android.content.BroadcastReceiver;

/**
 * Base of the app's push receivers (GCM and MQTT); Android creates them from the manifest.
 */
public abstract class SumoReceiver extends BroadcastReceiver {
}
