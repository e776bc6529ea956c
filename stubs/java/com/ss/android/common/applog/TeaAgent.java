/* Stand-in for the Toutiao analytics agent (an outside service): it logs what it is given. */
package com.ss.android.common.applog;

import android.util.Log;

public class TeaAgent {
    public static final String TAG = "TeaAgent";
    private static boolean debug;

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static void init(TeaConfig config) {
        Log.i(TAG, "init appName=" + config.appName + " channel=" + config.channel + " aid=" + config.aid + " debug=" + debug);
    }
}
