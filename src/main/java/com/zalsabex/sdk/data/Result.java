/*
 * The outcome of a payment. Success results carry data and no message; error results carry an
 * error code and a message, and their data is null. The private constructor keeps the two
 * factories as the only way to build one.
 */
package com.zalsabex.sdk.data;

import com.ixtefen.pay.android.GGErrorCode;

import java.util.Map;

/**
 * The outcome of a payment: success with its data, or an error code with a message.
 */
public class Result {
    public final String requestId;
    public final GGErrorCode errorCode;
    public final String message;
    public final Map<String, Object> data;

    private Result(String requestId, GGErrorCode errorCode, String message, Map<String, Object> data) {
        this.requestId = requestId;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    /**
     * errorCode is GGErrorCode.SUCCESS and message is null.
     */
    public static Result createSuccessResult(String requestId, Map<String, Object> data) {
        return new Result(requestId, GGErrorCode.SUCCESS, null, data);
    }

    public static Result createErrorResult(String requestId, GGErrorCode errorCode, String message) {
        // data is null, so callers must check errorCode before reading it.
        return new Result(requestId, errorCode, message, null);
    }
}
