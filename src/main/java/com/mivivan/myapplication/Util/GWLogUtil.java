package com.mivivan.myapplication.Util;

import android.util.Log;

import com.mivivan.myapplication.Gloable;

/**
 * Log utility. Debug, info, verbose and warn output is only printed when
 * {@link Gloable#debug} is set; errors are always printed.
 */
public class GWLogUtil {
    /**
     * Print logcat TAG
     */
    private static String TAG = "GWSDK";

    public static void d(String msg) {
        if (Gloable.debug) {
            Log.d(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (Gloable.debug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        if (Gloable.debug) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (Gloable.debug) {
            Log.w(TAG, msg);
        }
    }
}
