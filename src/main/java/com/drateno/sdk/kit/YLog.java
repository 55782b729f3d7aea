package com.drateno.sdk.kit;

import android.util.Log;

/**
 * The SDK's log. Debug and info lines print only once logging is switched on; errors always do.
 */
public class YLog {

    private final static String TAG = "Drateno";
    private static boolean onLog = false;

    public static void setOnLog(boolean onLog) {
        YLog.onLog = onLog;
    }

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        if (onLog) {
            Log.d(tag, msg);
        }
    }

    public static void i(String msg) {
        if (onLog) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
