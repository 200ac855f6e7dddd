package com.miroro.platform.mobile.push.sumosdk.service.base;

/**
 * What BaseWebService.execute got back: the body, the status code (0 when none came), the latency
 * in milliseconds and the server's or the connection's error message.
 */
public class ResponseWrapper {
    private final String response;
    private final int code;
    private final long latency;
    private final String errorMessage;

    public ResponseWrapper(String response, int code, long latency, String errorMessage) {
        this.response = response;
        this.code = code;
        this.latency = latency;
        this.errorMessage = errorMessage;
    }

    public String getResponse() {
        return response;
    }

    public int getCode() {
        return code;
    }

    public long getLatency() {
        return latency;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
