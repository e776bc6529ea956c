/*
 * Stand-in for the MSA OAID SDK (a device-ID service that no registry serves): it holds no
 * issuer's list, so it accepts no app certificate, and it reports no id to the listener.
 */
package com.bun.miitmdid.core;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class MdidSdkHelper {
    /** The code the SDK gives when the device offers no id service. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;
    private static long timeout;

    public static boolean InitCert(Context context, String pem) {
        return false;
    }

    public static void setGlobalTimeout(long millis) {
        timeout = millis;
    }

    public static int InitSdk(Context context, boolean logOn, IIdentifierListener listener) {
        if (logOn) {
            Log.i("MdidSdkHelper", "InitSdk, timeout " + timeout + " ms: no id service on this device");
        }
        if (listener != null) {
            listener.onSupport(new IdSupplier() {
                public String getOAID() { return null; }

                public String getVAID() { return null; }

                public String getAAID() { return null; }
            });
        }
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
