/*
 * Runs a phone-number sign-up screen for a host Activity through the Activity_Interface callbacks,
 * with one click handler for every control. Requesting a code and submitting the form work the
 * same way: build a TreeMap of fields, sign it with SdkUtil.generateMd5 and the app key, post it
 * on GWSDK.threadPoolExecutor, then parse the JSON reply on the UI thread. A successful sign-up
 * fills SDKGlobal.userInfo through loginResult, stores the returned account, reports the device
 * and closes the screen. A successful code request starts a countdown that reschedules itself
 * every second and keeps its state in the seconds field.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.LocalDataStore;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.UiUtils;
import com.mivivan.sdk.Util.prefs.LoginDataConfig;
import com.mivivan.sdk.interfaceListener.Activity_Interface;
import com.mivivan.sdk.view.dialog.PrivacyPolicyDialog;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

class RegisterPhoneActivity implements Activity_Interface, View.OnClickListener {
    private Activity activity;
    private EditText et_phone, et_code;
    private TextView tv_code;
    /**
     * Countdown value shown on tv_code after a code is sent. startTimer lowers it by one each
     * second and sets it back to 60 when it reaches zero, so the next send starts from 60 again.
     */
    private int seconds = 60;
    /**
     * Resource ids are resolved in initView and compared with View.getId() in onClick. They stay 0
     * until initView has run.
     */
    private int tv_code_id, iv_check_id, tv_p_id, lv_p_id, btn_resgister_id, tv_login_id, tv_reister_id, bg_gou,iv_back_id;
    private ImageView iv_check;
    /**
     * Whether the agreement counts as accepted. register refuses to submit while it is false.
     */
    private boolean ischeck=false;

    @Override
    public String getContentViewId() {
        return "register_phone_activity";
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        // Starts false here; initView then sets the real value from the two global privacy
        // settings.
        this.ischeck=false;
    }

    @Override
    public void initView() {
        // Drawables and views are looked up by resource name, so these strings must match names in
        // the layout and drawable resources.
        bg_gou = ResUtil.drawable(activity, "sdk_gou");
        int et_phone_id = ResUtil.view(activity, "et_phone");
        tv_code_id = ResUtil.view(activity, "tv_code");
        int et_code_id = ResUtil.view(activity, "et_code");
        iv_check_id = ResUtil.view(activity, "iv_check");
        lv_p_id = ResUtil.view(activity, "lv_p");
        tv_p_id = ResUtil.view(activity, "tv_p");
        btn_resgister_id = ResUtil.view(activity, "btn_resgister");
        tv_login_id = ResUtil.view(activity, "tv_login");
        tv_reister_id = ResUtil.view(activity, "tv_reister");
        iv_back_id  = ResUtil.view(activity, "iv_back");
        LinearLayout lv_p = activity.findViewById(lv_p_id);

        /*
         *判断是否开启隐私政策
         */
        if (SDKGlobal.IS_OPEN_PRIVACY_POLICY) {
            lv_p.setVisibility(View.VISIBLE);
        }else {
            lv_p.setVisibility(View.INVISIBLE);
            // The agreement row is hidden, so the user cannot tick it and acceptance is assumed.
            ischeck = true;
        }

        et_phone = activity.findViewById(et_phone_id);
        et_code = activity.findViewById(et_code_id);
        tv_code = activity.findViewById(tv_code_id);
        iv_check = activity.findViewById(iv_check_id);
        TextView tv_p = activity.findViewById(tv_p_id);
        Button btn_resgister = activity.findViewById(btn_resgister_id);
        TextView tv_login = activity.findViewById(tv_login_id);
        TextView tv_reister = activity.findViewById(tv_reister_id);

        tv_code.setOnClickListener(this);

        /*
         *判断是否选择隐私政策
         */
       if (SDKGlobal.IS_CHECK_PRIVACY_POLICY) {
           // A pre-checked agreement shows the tick and counts as accepted.
           iv_check.setImageResource(bg_gou);
            ischeck = true;
        }else {
            iv_check.setImageResource(0);
            // An unticked agreement counts as accepted only when the row is hidden. For example,
            // IS_OPEN_PRIVACY_POLICY=false gives ischeck=true, which agrees with the earlier
            // branch.
            ischeck = !SDKGlobal.IS_OPEN_PRIVACY_POLICY;
        }
        iv_check.setOnClickListener(this);
        tv_p.setOnClickListener(this);
        btn_resgister.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_reister.setOnClickListener(this);
        activity.findViewById(iv_back_id).setOnClickListener(this);

    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Every clickable view shares this listener; the branch is chosen by comparing the clicked
        // view's id with the ids cached in initView.
        if (id == tv_code_id) {
            sendCode();
        } else if (id == iv_check_id) {
            check();
        } else if (id == tv_reister_id) {
            //去注册
            Intent intent=new Intent(this.activity,MainLoginActivity.class);
            // Each navigation opens MainLoginActivity with the activityTypeEnum extra set to the
            // target name, then finishes this screen.
            intent.putExtra("activityTypeEnum","RegisterActivity");
            this.activity.startActivity(intent);
            this.activity.finish();

        } else if (id == tv_login_id) {
            //去登陆
            Intent intent=new Intent(this.activity,MainLoginActivity.class);
            intent.putExtra("activityTypeEnum","AccountLoginActivity");
            this.activity.startActivity(intent);
            this.activity.finish();
        } else if (id == tv_p_id) {
            //服务协议
            new PrivacyPolicyDialog(this.activity).show();
            // Opening the agreement dialog also marks the agreement accepted and shows the tick at
            // once, without waiting for the dialog to close.
            iv_check.setImageResource(bg_gou);
            ischeck=true;
        } else if (id == btn_resgister_id) {
            //注册
            register();
        }else if (id==iv_back_id){
            Intent intent=new Intent(this.activity,MainLoginActivity.class);
            intent.putExtra("activityTypeEnum","MainActivity");
            this.activity.startActivity(intent);
            this.activity.finish();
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

    private void check() {
        // Flips both the tick image and the flag together, so the image always matches ischeck.
        // Image resource 0 clears the tick.
        if (!ischeck) {
            iv_check.setImageResource(bg_gou);
        }else {
            iv_check.setImageResource(0);
        }
        ischeck=!ischeck;
    }

    private void register() {
        String phone = et_phone.getText().toString().trim();
        // The checks run in this order: phone, then code, then agreement. Each failure shows a
        // message and returns before any request is built.
        if (phone.isEmpty()) {
            Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }

        String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!ischeck){
            UiUtils.gwShowToast(this.activity,"请同意《用户服务注册协议及隐私政策》");
            return;
        }
        // TreeMap keeps the keys sorted, so the signing step sees the fields in a fixed order.
        // sign is added last, so it is not part of its own input.
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("mobile", phone);
        data.put("code", code);
        // Unix time in whole seconds, for example 1700000000500 ms becomes 1700000000.
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The loading dialog is removed on the worker thread as soon as the post returns, whatever
        // the outcome.
        ProgressDialog.loadDialog(activity,"");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLQUICK, data, 1);
                ProgressDialog.removeDialog();
                // the response carries the session and the password, so only its presence is logged
                SdkUtil.LogInfo("URLQUICK:", result == null ? "null" : "received");
                // A null reply, or one without the status or data text, ends here with no message
                // shown.
                if (result == null || !result.contains("status") || !result.contains("data")) {
                    return;
                }
                // The JSON is parsed and the views and Toasts are updated on the main thread,
                // which Android requires for UI work.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(result);
                            String message = object.optString("message");
                            JSONObject dataObject = object.optJSONObject("data");
                            if (object.optInt("status") == 1) {
                                // loginResult runs first so that SDKGlobal.userInfo holds the new
                                // session before upLoadUserDevice reads it.
                                loginResult(result);
                                String real_name = dataObject.optString("real_name");
                                String account = dataObject.optString("account");
                                String pwd = dataObject.optString("password");

                                LocalDataStore.addLocalUser(activity, account, pwd);

                                LoginDataConfig.setloginAccount(activity, account, pwd);

                                upLoadUserDevice();
                                // A real_name of "1" opens the ID-card screen with an empty
                                // account extra. Any other value just closes this screen.
                                if(real_name.equals("1")){
                                    Intent intent=new Intent(activity, MainLoginActivity.class);
                                    intent.putExtra("activityTypeEnum","IdCardActivity");
                                    intent.putExtra("account", "");
                                    intent.putExtra("real_name", real_name);
                                    activity.startActivity(intent);
                                }
                                activity.finish();
                            } else {
                                // A non-success status shows the server's message and leaves the
                                // form as it is for another try.
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }


    /**
     * Requests an SMS code for the typed number with scene quick_login. Only the phone field is
     * checked here, not the agreement.
     */
    private void sendCode() {
        String phone = et_phone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(activity, "请输入手机号码", Toast.LENGTH_SHORT).show();
            return;
        }
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("way", "sms");
        data.put("target", phone);
        data.put("scene", "quick_login");
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity,"");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLCODE, data, 1);
                ProgressDialog.removeDialog();
                SdkUtil.LogInfo("URLREGISTER:", result);
                if (result == null || !result.contains("status") || !result.contains("data")) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject object = new JSONObject(result);
                            String message = object.optString("message");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            if (object.optInt("status") == 1) {
                                // On success the code link is disabled and shows the countdown,
                                // starting from the current seconds value (60 on first use).
                                tv_code.setEnabled(false);
                                tv_code.setText(seconds + "秒后重发");

                                startTimer();
                                // Moves focus to the code field so the user can type the code
                                // right away.
                                et_code.setFocusable(true);
                                et_code.setFocusableInTouchMode(true);
                                et_code.requestFocus();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies every field of the reply's data object into SDKGlobal.userInfo as a string, saves the
     * session under sdkSession, sets loginStatus and reports success to the SDK listener. With no
     * listener it returns before anything else. A reply without status or data text reports
     * failure, a status other than 1 is only logged, and a JSON error reports failure.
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
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_SUCCESS, "登陆成功");
        } catch (JSONException e) {
            e.printStackTrace();
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
        }
    }

    /**
     * Posts the OS, device id, uuid, optional promote value and the current session. The reply is
     * not read.
     */
    private void upLoadUserDevice() {
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("os", "Android");
        data.put("device", SdkUtil.getDeviceID());
        data.put("uuid", SdkUtil.getUuid(this.activity));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        // promote is only added when it is set, so the signature covers it only when it is
        // present.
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

    /**
     * Each call creates a new Timer for one tick 1000 ms later, and that timer cancels itself when
     * it fires. The UI part lowers seconds and, while some remain, calls startTimer again, so the
     * countdown is a chain of single-shot timers. For example, 60 becomes 59 after one second;
     * when 1 becomes 0 the link is enabled again and seconds goes back to 60.
     */
    private synchronized void startTimer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the chain if the host is gone, so no dead views are touched and no
                        // further timers are started.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        seconds -= 1;
                        if (seconds > 0) {
                            tv_code.setText(seconds+"秒后重发");
                            startTimer();
                        } else {
                            tv_code.setEnabled(true);
                            tv_code.setText("获取验证码");
                            seconds = 60;
                        }
                    }
                });
            }
        }, 1000);
    }
}
