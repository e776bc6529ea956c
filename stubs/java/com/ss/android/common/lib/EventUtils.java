/* Stand-in for the Toutiao analytics events (an outside service): it logs each event it is given. */
package com.ss.android.common.lib;

import android.util.Log;

public class EventUtils {
    public static final String TAG = "EventUtils";

    public static void setRegister(String method, boolean isSuccess) {
        Log.i(TAG, "register method=" + method + " success=" + isSuccess);
    }

    public static void setPurchase(String type, String name, String id, int num, String channel, String currency, boolean isSuccess, int amount) {
        Log.i(TAG, "purchase type=" + type + " name=" + name + " id=" + id + " num=" + num + " channel=" + channel
                + " currency=" + currency + " success=" + isSuccess + " amount=" + amount);
    }

    public static void setUpdateLevel(int level) {
        Log.i(TAG, "level=" + level);
    }
}
