/*
 * Gives the SDK's web pages methods annotated with @JavascriptInterface for reading SDK state and
 * reporting events. Read methods return JSON strings built from SDKGlobal.initInfo,
 * SDKGlobal.userInfo, device data or an asset image. Event methods update SDKGlobal.userInfo or
 * call GWSDK, then post a message id to mHandler, which SDKActivity's callback turns into
 * finishing the screen or showing controls. mHandler must be set through setmHandler before the
 * page calls loginResult, logout, payResult, closeUserCente or the pay-button methods. WebView
 * runs these methods on a background thread, so the failed-login listener call is posted with
 * runOnUiThread.
 */
package com.mivivan.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.mivivan.sdk.Util.SdkUtil;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class H5Bridge {
    private Context mContext = null;
    public Handler mHandler = null;
    /**
     * Static cache of device() output, shared by every instance and filled on the first call.
     */
    public static String deviceInfo;

    private H5Bridge() {

    }

    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    public H5Bridge(Context context) {
        SdkUtil.LogInfo("Instancse H5Bridge");
        this.mContext = context;
    }

    @JavascriptInterface
    public String htmlInit() {
        SdkUtil.LogInfo("onclick htmlInit");

        SdkUtil.getLocalLanguage(mContext);
        // Each call serializes the current SDKGlobal.initInfo map, so later changes to the map
        // appear in the next call.
        JSONObject json = new JSONObject(SDKGlobal.initInfo);
        SdkUtil.LogInfo("htmlInit >>>:" + json.toString());
        return json.toString();
    }

    @JavascriptInterface
    public String getLoginInfo() {
        SdkUtil.LogInfo("onclick getLoginInfo");
        JSONObject json = new JSONObject(SDKGlobal.userInfo);
        return json.toString();
    }

    @JavascriptInterface
    public void accountRegisterResult(String account,String method, String isSuccess) {
        SdkUtil.LogInfo("onclick accountRegisterResult:" + method + " isSuccess:"+ isSuccess);

        if (method == null) {
            SdkUtil.LogInfo("method  参数为空");
            return;
        }

        try {
            // The registration outcome is repackaged with a fixed platform value and sent to GWSDK
            // as a JSON string. A null method drops the event, and a null account or isSuccess
            // leaves that key out, because JSONObject.put with null removes the mapping.
            JSONObject map = new JSONObject();
            map.put("account",account);
            map.put("method", method);
            map.put("platform", "yoxido");
            map.put("isSuccess", isSuccess);
            GWSDK.getInstance().dataStatisticRegistAccount(this.mContext,
                    map.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void loginResult(String json) {
        // Without a listener in GWSDK the result is ignored, even on success.
        if (GWSDK.getInstance().mSdkListener == null) {
            SdkUtil.LogErr("loginResult", "mSdkListener is null");
            return;
        }
        // The substring test only routes the input. A string lacking "status" or "data" reports
        // LOGIN_FAIL to the listener, while parseable JSON whose status is not 1 is only logged.
        if (json != null && json.contains("status") && json.contains("data")) {
            try {
                JSONObject rst = new JSONObject(json);
                if (rst.getInt("status") != 1) {
                    SdkUtil.LogErr("loginResult", "status != 1");
                } else {
                    // userInfo is cleared and refilled with every data key as a string. If data
                    // has no session key, the next get throws a JSONException after userInfo is
                    // already filled, so LOGIN_SUCCESS is never sent.
                    SDKGlobal.userInfo.clear();
                    JSONObject jobj = rst.getJSONObject("data");
                    Iterator<String> iter = jobj.keys();
                    while(iter.hasNext()){
                        String key = iter.next();
                        SDKGlobal.userInfo.put(key, jobj.getString(key));
                    }

                    SdkUtil.LogInfo("loginResult userInfo:" + SDKGlobal.userInfo.toString());
                    SdkUtil.setSharedPreferencesData(mContext, "sdkSession", (String)jobj.get(SDKGlobal.SESSION));
                    // login success
                    mHandler.sendEmptyMessage(GWSDK.LOGIN_SUCCESS);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ((Activity) this.mContext).runOnUiThread(new Runnable() {
                public void run() {
                    GWSDK.getInstance().mSdkListener.loginResult(
                            GWSDK.LOGIN_FAIL, "登陆失败");
                }
            });

        }
    }

    @JavascriptInterface
    public String getSdkOrderId() {
        //{order: '',session: ''}
        try {
            // Returns the order id and the session, built with Gson. A missing session is written
            // as JSON null, and any exception returns null to the page.
            JsonObject json = new JsonObject();
            json.addProperty("order", GWSDK.getInstance().getXcpid());
            json.addProperty(SDKGlobal.SESSION,
                    SDKGlobal.userInfo.get(SDKGlobal.SESSION));
            Log.i("H5Bridge", " getSdkOrderId(), json: " + json.toString());
            return json.toString();
        } catch (Exception e) {
            Log.e("H5Bridge", " getSdkOrderId error, messages: " + e.toString());
            return null;
        }
    }

    @JavascriptInterface
    public void closeUserCente() {
        Log.d("GWSDK", "!!!关闭个人中心界面");
        // close user centre
        mHandler.sendEmptyMessage(GWSDK.CLOSE_CENTER);
    }

    @JavascriptInterface
    public void logout() {
        // Local user data is cleared before LOGOUT_SUCCESS is posted, so getLoginInfo returns {}
        // afterwards.
        SDKGlobal.userInfo.clear();
        // logout success
        mHandler.sendEmptyMessage(GWSDK.LOGOUT_SUCCESS);
    }

    @JavascriptInterface
    public void payResult() {
        SdkUtil.LogInfo("onclick payResult");
        // GWSDK is notified first, and then PAY_SUCCESS makes SDKActivity finish.
        GWSDK.getInstance().h5PayResult();
        // pay success
        mHandler.sendEmptyMessage(GWSDK.PAY_SUCCESS);
    }

    @JavascriptInterface
    public String getBgBase64() {
        SdkUtil.LogInfo("onclick getBgBase64()");
        byte[] buffer = null;
        try {
            // The asset h5bg.jpg is read into a buffer sized by available(). An IOException
            // returns null to the page.
            InputStream input = mContext.getResources().getAssets().open("h5bg.jpg");
            if (null == input) {
                return null;
            }
            int len = input.available();
            buffer = new byte[len];
            input.read(buffer);
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Base64.DEFAULT wraps its output with newlines, and these are stripped below so the data
        // URI stays on one line.
        byte[] encoded = Base64.encode(buffer, Base64.DEFAULT);
        SdkUtil.LogInfo("len:" + encoded.length);
        String jpg = "data:image/jpeg;base64,";
        jpg += new String(encoded);
        return jpg.replace("\n", "");
    }

    @JavascriptInterface
    public String device() {
        SdkUtil.LogInfo("onclick device");
        // Computed once per process. Later calls return the cached string even if the network type
        // or app version has changed.
        if (deviceInfo == null) {
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("os", SDKGlobal.OS);
            info.put("serial", SdkUtil.getSerial());
            info.put("device_id", SdkUtil.getDeviceID());
            info.put("uuid", SdkUtil.getUuid(mContext));
            info.put("network", SdkUtil.getAPNType());
            info.put("screen", SdkUtil.getDisplayMetrics());
            info.put("device_name", SdkUtil.getSystemModel());
            info.put("system_name", SdkUtil.getSystemName());
            info.put("app_version", SdkUtil.getLocalVersion(mContext));
            deviceInfo = SdkUtil.Map2Json(info);
        }
        SdkUtil.LogInfo("call device =", deviceInfo);
        return deviceInfo;
    }

    @JavascriptInterface
    public void zfBackBtn() {
        // show pay back button
        mHandler.sendEmptyMessage(GWSDK.PAT_BACK_BTN);
    }

    @JavascriptInterface
    public void closeZfBackBtn() {
        // remove pay back button
        mHandler.sendEmptyMessage(GWSDK.CLOSE_PAY_BACK_BTN);
    }
    /**
     * the javascript interface
     */
    @JavascriptInterface
    public void captureImage() {
        SdkUtil.captureImage((Activity) this.mContext);
    }

    @JavascriptInterface
    public void facebookLogin() {
    }
}
