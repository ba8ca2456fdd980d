/*
 * Writes to Android's log under the single tag msdk at debug, info and error levels.
 */
package com.zalsabex.sdk.helper;

import android.util.Log;

public class BBLogger {
    private static final String TAG = "msdk";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(Throwable throwable) {
        // The throwable's message may be null; its stack trace is logged in either case.
        Log.e(TAG, throwable.getMessage(), throwable);
    }
}
