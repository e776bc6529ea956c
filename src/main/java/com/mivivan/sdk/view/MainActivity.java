/*
 * Drives the SDK's entry screen inside the MainLoginActivity host. The host calls onCreate to hand
 * over the Activity, then initView to wire the three buttons and the message view, then initData
 * to fetch a notice. initData signs a request with the app id and key, posts it on GWSDK's thread
 * pool, and shows the returned messages text on the UI thread. A button tap picks the name of the
 * next page, starts a fresh host with that name and finishes the current one, so only one page is
 * open at a time.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.OAIDUtil;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.interfaceListener.Activity_Interface;
import com.mivivan.sdk.view.widget.FouceTextView;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity implements Activity_Interface, View.OnClickListener {
    /**
     * Host activity supplied in onCreate. Every later method uses it, so it must be set before
     * initView or initData.
     */
    private Activity mActivity;

    /**
     * Resource ids looked up by name in initView; onClick compares the tapped view's id against
     * them.
     */
    private int btn_quick_id;
    private int btn_register_id;
    private int btn_login_id;
    private FouceTextView tv_msg;
    private int tv_msg_id;

    @Override
    public void onCreate(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    public void initView() {
        btn_quick_id = ResUtil.view(mActivity, "btn_quick");
        btn_register_id = ResUtil.view(mActivity, "btn_register");
        btn_login_id = ResUtil.view(mActivity, "btn_login");
        tv_msg_id = ResUtil.view(mActivity, "tv_msg");
        mActivity.findViewById(btn_quick_id).setOnClickListener(this);
        mActivity.findViewById(btn_register_id).setOnClickListener(this);
        mActivity.findViewById(btn_login_id).setOnClickListener(this);
        tv_msg = mActivity.findViewById(tv_msg_id);
    }

    @Override
    public void initData() {
        // The TreeMap keeps keys sorted, which gives generateMd5 a fixed key order. sign is put
        // only after it is computed, so it is not part of its own input.
        TreeMap<String, String> data = new TreeMap<>();
        data.put("app_id", SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        // Unix time in seconds; for example, 12345678 ms becomes 12345.
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = SdkUtil.sendPost(SDKGlobal.URLNOTICE, data, 3);
                SdkUtil.LogInfo("NOTICE:", result);
                // A substring check runs before parsing. A null result, or a body without both
                // words, is dropped silently and the notice stays unchanged.
                if (result != null && result.contains("status") && result.contains("data")) {
                    try {
                        final JSONObject jsonObject = new JSONObject(result);
                        // getInt throws JSONException when status is missing or not numeric, and
                        // the catch below then skips the update.
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            if (dataObject != null) {
                                final String messages = dataObject.optString("messages");
                                // The view may only be touched on the UI thread, so the text is
                                // posted back from the pool thread.
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_msg.setText(messages);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public String getContentViewId() {
        return "main_login_activity";
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Stays empty when no branch matches, for example when register is tapped with a
        // register_mode other than "1" or "2". That value matches no case in MainLoginActivity's
        // switch.
        String activityTypeEnum = "";
        if (id == btn_login_id) {//账号登录
            activityTypeEnum = "AccountLoginActivity";
        } else if (id == btn_quick_id) {
            activityTypeEnum = "RegisterActivity";
        } else if (id == btn_register_id) {
            String lang = SDKGlobal.initInfo.get(SDKGlobal.H5SDK_LANGUAGE);
            if (SDKGlobal.register_mode.equals("1")) {
                activityTypeEnum = "RegisterPhoneActivity";
            } else if (SDKGlobal.register_mode.equals("2")) {
                activityTypeEnum = "RegisterEmailActivity";
            }
        }
        // OAIDUtil is initialised with the activity on every tap, before the next page starts.
        OAIDUtil.getInstance().init(mActivity);
        // Each page runs in its own MainLoginActivity. The extra names the page, and finishing
        // this host removes the current page.
        Intent intent = new Intent(mActivity, MainLoginActivity.class);
        intent.putExtra("activityTypeEnum", activityTypeEnum);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key as not handled; the host returns this value as its own result.
        return false;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void finish() {

    }
}
