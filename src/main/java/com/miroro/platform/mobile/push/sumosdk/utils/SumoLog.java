/*
 * Filters log calls by the static logLevel before passing them to android.util.Log under one tag.
 */
package com.miroro.platform.mobile.push.sumosdk.utils;

import android.util.Log;

import com.miroro.platform.mobile.push.sumosdk.SumoLogLevel;

/**
 * Logs through android.util.Log what {@link #logLevel} lets through: debug prints all, error only
 * errors.
 */
public class SumoLog {
    private static final String TAG = "Sumo";

    public static SumoLogLevel logLevel = SumoLogLevel.error;

    public static void d(String message) {
        // Only debug lets these through.
        if (logLevel == SumoLogLevel.debug) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        // Passes at debug and info, so only error hides it.
        if (logLevel != SumoLogLevel.error) {
            Log.i(TAG, message);
        }
    }

    /**
     * Errors are logged whatever logLevel says.
     */
    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
