/* Stand-in for the Toutiao analytics configuration: the app name, channel and aid it was built with. */
package com.ss.android.common.applog;

import android.content.Context;

public class TeaConfig {
    final Context context;
    final String appName;
    final String channel;
    final int aid;

    TeaConfig(Context context, String appName, String channel, int aid) {
        this.context = context;
        this.appName = appName;
        this.channel = channel;
        this.aid = aid;
    }
}
