/*
 * Shows the credentials of a newly created account, read from the starting Intent's extras, and
 * completes the sign-in from the server reply passed in the data extra. initData stores the
 * account and password, runs loginResult to fill SDKGlobal.userInfo and set loginStatus, and calls
 * SdkUtil.captureImage 200 ms later. Two buttons lead to phone binding, to the ID-card screen, or
 * straight out. After either one, if loginStatus is set, the SDK listener gets the success
 * callback and the device is reported.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.LocalDataStore;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.prefs.LoginDataConfig;
import com.mivivan.sdk.interfaceListener.Activity_Interface;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterSuccessActivity implements Activity_Interface, View.OnClickListener {
    private int btn_bind_id, btn_enter_id;
    /**
     * data holds the raw JSON reply as a string, parsed later by loginResult.
     */
    private String account, real_name, pwd, data;
    private Activity activity;

    @Override
    public String getContentViewId() {
        return "register_success_activity";
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        // The extras bundle must be present. Missing keys fall back to empty strings, and
        // real_name falls back to "0", so the ID-card step is skipped.
        this.account = this.activity.getIntent().getExtras().getString("account", "");
        this.pwd = this.activity.getIntent().getExtras().getString("pwd", "");
        this.real_name = this.activity.getIntent().getExtras().getString("real_name", "0");
        this.data = this.activity.getIntent().getExtras().getString("data", "");

    }

    @Override
    public void initView() {
        btn_bind_id = ResUtil.view(this.activity, "btn_bind");
        btn_enter_id = ResUtil.view(this.activity, "btn_enter");
        TextView tv_account = activity.findViewById(ResUtil.view(this.activity, "tv_account"));
        TextView tv_pwd = activity.findViewById(ResUtil.view(this.activity, "tv_pwd"));
        Button btn_bind = activity.findViewById(btn_bind_id);
        btn_bind.setOnClickListener(this);
        activity.findViewById(btn_enter_id).setOnClickListener(this);
        // The back arrow is hidden, so the two buttons are the only controls given this listener.
        activity.findViewById(ResUtil.view(this.activity, "iv_back")).setVisibility(View.GONE);
        tv_account.setText("账号：" + this.account);
        tv_pwd.setText("密码：" + this.pwd);
        //注册模式为2时隐藏绑定按钮
        if (SDKGlobal.register_mode.equals("2")) {
            btn_bind.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        // The Handler is created in initData, and captureImage runs on that Handler's thread 200
        // ms after initData.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                SdkUtil.captureImage(activity);
            }
        }, 200);

        LocalDataStore.addLocalUser(activity, this.account, this.pwd);
        LoginDataConfig.setloginAccount(activity, this.account, this.pwd);
        // Unlike the phone screen's version, this loginResult does not report success itself;
        // onClick does that once a button is pressed.
        loginResult(this.data);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == btn_bind_id) {
            //跳转绑定页面
            Intent intent = new Intent(this.activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "BindPhoneActivity");
            intent.putExtra("account", this.account);
            intent.putExtra("real_name", this.real_name);
            intent.putExtra("type", "1");
            this.activity.startActivity(intent);
            this.activity.finish();
        } else if (view.getId() == btn_enter_id) {
            //跳转实名或者回游戏
            if (this.real_name.equals("1")) {
                Intent intent = new Intent(this.activity, MainLoginActivity.class);
                intent.putExtra("activityTypeEnum", "IdCardActivity");
                intent.putExtra("account", this.account);
                intent.putExtra("real_name", this.real_name);
                this.activity.startActivity(intent);
            }
            this.activity.finish();
        }
        // Runs after either button, so the success callback and the device upload happen only when
        // the user leaves this screen, and only if loginResult set loginStatus.
        if (SDKGlobal.loginStatus) {
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_SUCCESS, "登陆成功");
            upLoadUserDevice();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void finish() {

    }

    /**
     * Fills SDKGlobal.userInfo from the reply's data object, saves the session under sdkSession
     * and sets loginStatus. A missing listener returns at once. A reply without status or data
     * text, a status other than 1, or a JSON error each report failure to the listener.
     */
    public void loginResult(String result) {
        if (GWSDK.getInstance().mSdkListener == null) {
            SdkUtil.LogErr("loginResult", "mSdkListener is null");
            return;
        }
        boolean status = true;
        if (result == null || !result.contains("status") || !result.contains("data")) {
            status = false;
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
        }
        if (!status) {
            return;
        }
        try {
            JSONObject jsonObj = new JSONObject(result);
            if (jsonObj.getInt("status") != 1) {
                status = false;
                SdkUtil.LogErr("loginResult", "status != 1");
                GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
            }
            if (!status) {
                return;
            }
            // Cleared first so that keys from an earlier login do not remain next to the new ones.
            SDKGlobal.userInfo.clear();
            JSONObject data = jsonObj.getJSONObject("data");
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                SDKGlobal.userInfo.put(key, data.getString(key));
            }
            SdkUtil.LogInfo("loginResult userInfo:" + SDKGlobal.userInfo.keySet().toString());
            SdkUtil.setSharedPreferencesData(activity, "sdkSession", (String) data.get(SDKGlobal.SESSION));
            SDKGlobal.loginStatus = true;
        } catch (JSONException e) {
            e.printStackTrace();
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
        }
    }

    /**
     * Posts the OS, device id, uuid, optional promote value and the session that loginResult
     * stored. The reply is ignored.
     */
    private void upLoadUserDevice() {
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("os", "Android");
        data.put("device", SdkUtil.getDeviceID());
        data.put("uuid", SdkUtil.getUuid(this.activity));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        if (SDKGlobal.promote != null) {
            data.put("promote", SDKGlobal.promote);
        }
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(SDKGlobal.URLUserDevice, data, 3);
            }
        });
    }
}
