/*
 * Obtains device advertising identifiers through MdidSdkHelper and caches them on one shared
 * instance. init loads the msaoaidsec native library, reads a PEM certificate from the asset named
 * by SDKGlobal.ASSET_FILE_NAME_CERT, registers it, sets a timeout and starts the SDK with a
 * listener that fills the oaid, vaid and aaid fields. getGWOaid only reads those fields, so it
 * returns null until the listener has stored a value.
 */
package com.mivivan.sdk.Util;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.mivivan.sdk.SDKGlobal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OAIDUtil {
    private static String TAG = "GWSDK";
    private boolean isCertInit = false;
    public boolean isSDKLogOn = true;
    /**
     * The holder class creates the single instance when getInstance first touches it, relying on
     * JVM class initialization for thread-safe, lazy setup.
     */
    public static class SingletonHelp {
        private static final OAIDUtil oaidUtil = new OAIDUtil();
    }

    private Context mContext;

    private String oaid = null;
    private String vaid = null;
    private String aaid = null;
    public static String ASSET_FILE_NAME_CERT;

    public static OAIDUtil getInstance() {
        return SingletonHelp.oaidUtil;
    }

    public void init(Context context) {
        // Only the first non-null context is kept; later calls with another context still use the
        // first one.
        if (mContext == null) {
            this.mContext = context;
        }

        ASSET_FILE_NAME_CERT = SDKGlobal.ASSET_FILE_NAME_CERT;

        // 加载 OAID 原生库
        System.loadLibrary("msaoaidsec");

        Log.i(TAG, "OAIDUtil init start.");
        // Checked after the library load, so a null context still loads the library but stops
        // before any SDK call.
        if (mContext == null) {
            Log.e(TAG, "OaidUtil getDeviceIds: cert init failed");
            return;
        }

        // 证书自检
        CertUtil.getCertInfo(loadPemFromAssetFile(mContext, ASSET_FILE_NAME_CERT));

        // 初始化证书
        if (!isCertInit) {
            // Error rather than Exception is caught so linkage failures from the native-backed SDK
            // are printed instead of ending the process; isCertInit stays false on failure, so a
            // later init tries again.
            try {
                isCertInit = MdidSdkHelper.InitCert(mContext, loadPemFromAssetFile(mContext, ASSET_FILE_NAME_CERT));
            } catch (Error e) {
                e.printStackTrace();
            }
            Log.i(TAG, "getDeviceIds: isCertInit is " + isCertInit);
            if(!isCertInit) {
                Log.w(TAG, "getDeviceIds: cert init failed");
            }
        }

        try {
            MdidSdkHelper.setGlobalTimeout(5000);
        } catch (Error e) {
            e.printStackTrace();
        }

        int errCode = 0;
        try {
            // The listener overwrites all three ids each time it gets a non-null supplier.
            errCode = MdidSdkHelper.InitSdk(mContext, isSDKLogOn, new IIdentifierListener() {
                @Override
                public void onSupport(IdSupplier _supplier) {
                    if (_supplier == null) {
                        Log.w(TAG, "onSupport: supplier is null");
                        return;
                    }
                    oaid = _supplier.getOAID();
                    vaid = _supplier.getVAID();
                    aaid = _supplier.getAAID();
                    Log.w(TAG, "onSupport: supplier is " + _supplier + ". oaid: " + oaid + ", vaid: " + vaid + ", aaid: " + aaid);
                }
            });
        } catch (Error e) {
            Log.w(TAG, "onSupport: supplier is error. mag: " + e);
            e.printStackTrace();
        }

        // errCode stays 0 if InitSdk threw; it is only logged and never acted on.
        Log.w(TAG, "getDeviceIds: unknown code: " + errCode);
    }

    public String getGWOaid() {
        Log.w(TAG,"getGWOAID: oaid: " + oaid + ", vaid: " + vaid + ", aaid: " + aaid);
        // Priority is oaid, then vaid, then aaid, with an oaid of 32 zeros treated as absent: that
        // oaid with vaid "abc" returns "abc". vaid and aaid are only null-checked, so an empty
        // string is returned as is.
        if(this.oaid != null && !this.oaid.equals("00000000000000000000000000000000")) {
            return this.oaid;
        }
        if(this.vaid != null) {
            return this.vaid;
        }
        if(this.aaid != null) {
            return this.aaid;
        }
        return null;
    }

    /**
     * Reads the asset line by line and appends '\n' after each line, so CRLF endings become LF and
     * non-empty output ends in a newline; an IOException is logged and gives an empty string.
     */
    public static String loadPemFromAssetFile(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            BufferedReader bf = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();
            for (;;) {
                String line = bf.readLine();
                if (line == null) {
                    break;
                }
                builder.append(line);
                builder.append('\n');
            }
            bf.close();
            return builder.toString();
        } catch (IOException e) {
            Log.e(TAG, "loadPemFromAssetFile failed");
            return "";
        }
    }

}
