package com.miroro.platform.mobile.push.sumosdk;

/**
 * How much the SDK logs, from the most to the least: debug logs everything, error only errors.
 */
public enum SumoLogLevel {
    debug,
    info,
    error
}
