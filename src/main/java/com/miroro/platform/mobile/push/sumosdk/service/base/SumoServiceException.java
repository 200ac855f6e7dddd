package com.miroro.platform.mobile.push.sumosdk.service.base;

/**
 * A failure with the status code that a handler's onError receives.
 */
public class SumoServiceException extends Exception {
    private final int statusCode;

    public SumoServiceException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
