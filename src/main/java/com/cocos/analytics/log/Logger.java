/*
 * Sends debug and error messages to Android's log under one tag; logException writes the
 * exception's text with its stack trace at error level.
 */
package com.cocos.analytics.log;

import android.util.Log;

public final class Logger {
    private static final String TAG = "CocosAnalytics";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
