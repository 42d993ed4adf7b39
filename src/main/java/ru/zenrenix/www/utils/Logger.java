/*
 * Routes app logging to android.util.Log under one tag, and String.valueOf turns a null message
 * into the text null.
 */
package ru.zenrenix.www.utils;

import android.util.Log;

/**
 * Static wrapper over android.util.Log with one tag for the whole app.
 */
public class Logger {
    private static final String TAG = "TMDriver";

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void warning(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    /**
     * The throwable is passed as well, so its stack trace is logged after its text.
     */
    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
