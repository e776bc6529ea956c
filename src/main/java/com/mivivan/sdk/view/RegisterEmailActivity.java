/*
 * Runs an email sign-up screen that sends a verification code, registers the email with that code
 * and signs the user in. initView looks up every view by resource name and sets the
 * privacy-agreement state from SDKGlobal flags, and onClick sends every tap to one handler.
 * sendCode and register each build a TreeMap request, sign it with the app key and post it on
 * GWSDK's thread pool, then handle the reply on the UI thread. A successful register fills
 * SDKGlobal.userInfo through loginResult, saves the account, reports the device and either opens
 * the ID-card step or closes. Screen changes restart MainLoginActivity with an activityTypeEnum
 * extra that names the target.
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

/**
 * Receives the host Activity through onCreate and keeps all screen state in its own fields, so
 * onCreate must run before initView and any click.
 */
class RegisterEmailActivity implements Activity_Interface, View.OnClickListener {
    private Activity activity;
    private TextView tv_code;
    /**
     * Countdown shown on tv_code after a code is sent; startTimer lowers it once per second and
     * sets it back to 60 when it reaches 0.
     */
    private int seconds = 60;
    private ImageView iv_check;
    private EditText et_code;
    private EditText et_phone;
    /**
     * Whether the user has agreed to the policy; register refuses to send while this is false.
     */
    private boolean ischeck = false;
    /**
     * Drawable id for the checked mark; setImageResource(0) clears the box instead.
     */
    private int bg_gou;

    /**
     * View ids are resolved by name in initView and kept so onClick can compare them against the
     * tapped view's id.
     */
    private int tv_code_id;
    private int iv_check_id;
    private int tv_reister_id;
    private int lv_p_id;
    private int tv_login_id;
    private int tv_p_id;
    private int btn_resgister_id;
    private int iv_back_id;

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        ischeck = false;
    }

    @Override
    public void initView() {
        // ResUtil finds ids by resource name rather than through generated R constants; each name
        // must exist in the register_email_activity layout.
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
        iv_back_id = ResUtil.view(activity, "iv_back");
        TextView tv_bindemail = activity.findViewById(ResUtil.view(activity, "tv_bindemail"));

        LinearLayout layout = activity.findViewById(lv_p_id);
        // When the policy feature is off, the row is hidden but ischeck becomes true, so register
        // is not blocked by an agreement the user cannot see; INVISIBLE still keeps the row's
        // space.
        if(SDKGlobal.IS_OPEN_PRIVACY_POLICY){
            layout.setVisibility(View.VISIBLE);
        }else{
            layout.setVisibility(View.INVISIBLE);
            ischeck = true ;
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

        // This block decides ischeck last. With OPEN on and CHECK off, the box is cleared and
        // ischeck is false, so the user must tick it. With OPEN off, ischeck ends up true.
        if (SDKGlobal.IS_CHECK_PRIVACY_POLICY) {
            iv_check.setImageResource(bg_gou);
            ischeck = true;
        } else {
            iv_check.setImageResource(0);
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
    public void onDestroy() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Marks no key event as handled.
        return false;
    }

    @Override
    public void finish() {

    }

    @Override
    public void onClick(View view) {
        // Each screen-change branch starts MainLoginActivity with a target name and finishes this
        // activity so it does not stay behind it.
        int id = view.getId();
        if (id == tv_code_id) {
            sendCode();
        } else if (id == iv_check_id) {
            check();
        } else if (id == tv_reister_id) {
            Intent startIntent = new Intent(activity,
                    MainLoginActivity.class);
            startIntent.putExtra("activityTypeEnum",
                    "RegisterActivity");
            activity.startActivity(startIntent);
            activity.finish();
        } else if (id == tv_login_id) {
            Intent startIntent = new Intent(activity,
                    MainLoginActivity.class);
            startIntent.putExtra("activityTypeEnum",
                    "AccountLoginActivity");
            activity.startActivity(startIntent);
            activity.finish();
        } else if (id == tv_p_id) {
            // Opening the policy text counts as agreeing: the box is ticked and ischeck set
            // whether or not the dialog is read.
            new PrivacyPolicyDialog(activity).show();
            iv_check.setImageResource(bg_gou);
            ischeck = true;
        } else if (id == btn_resgister_id) {
            register();
        } else if (id == iv_back_id) {
            Intent startIntent = new Intent(activity,
                    MainLoginActivity.class);
            startIntent.putExtra("activityTypeEnum",
                    "MainActivity");
            activity.startActivity(startIntent);
            activity.finish();
        }
    }

    /**
     * Changes the image to match the new state first, then flips the flag, so the picture and
     * ischeck stay in step.
     */
    private void check() {
        if (!ischeck) {
            iv_check.setImageResource(bg_gou);
        } else {
            iv_check.setImageResource(0);
        }
        ischeck = !ischeck;
    }

    /**
     * Checks the email, then the code, then the agreement; the first one that fails shows a
     * message and stops before any request is built.
     */
    private void register() {
        String email = et_phone.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(activity, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }
        String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity, "请输入验证码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!ischeck) {
            UiUtils.gwShowToast(activity, "请同意《用户服务注册协议及隐私政策》");
            return;
        }
        // A TreeMap keeps the keys in sorted order; sign is computed from the map before it is
        // added, so the signature covers every other field but not itself.
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("email", email);
        data.put("code", code);
        // Milliseconds divided by 1000 gives whole seconds, e.g. 12345678 becomes "12345".
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));//单位秒
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        // The loading dialog stays up during the background post and is removed in the UI-thread
        // callback before the reply is checked.
        ProgressDialog.loadDialog(activity, "");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLEMAIL, data, 1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        // The response carries account credentials, so only its size is logged
                        SdkUtil.LogInfo("URLEMAIL:", String.valueOf(result == null ? 0 : result.length()));
                        // A reply missing the "status" or "data" text ends quietly, with no
                        // message to the user.
                        if (result == null || !result.contains("status") ||
                                !result.contains("data")) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String msg = jsonObject.optString("message");
                            JSONObject dataObject = jsonObject.optJSONObject("data");
                            // loginResult runs first so SDKGlobal.userInfo holds the new session
                            // before upLoadUserDevice reads it.
                            if (jsonObject.optInt("status") == 1) {
                                loginResult(result);
                                String realNameStatus  = dataObject.optString("real_name");
                                String account  = dataObject.optString("account");
                                String password  = dataObject.optString("password");
                                // The returned account and password are stored both in the local
                                // user list and as the last login account.
                                LocalDataStore.addLocalUser(activity,account,password);
                                LoginDataConfig.setloginAccount(activity,account,password);

                                upLoadUserDevice();
                                // If real_name is "1", the ID-card step opens with an empty
                                // account; in every success case this screen then finishes.
                                if (realNameStatus.equals("1")) {
                                    Intent startIntent = new Intent(activity,
                                            MainLoginActivity.class);
                                    startIntent.putExtra("activityTypeEnum",
                                            "IdCardActivity");
                                    startIntent.putExtra("account", "");
                                    startIntent.putExtra("real_name", realNameStatus);
                                    activity.startActivity(startIntent);
                                }
                                activity.finish();
                            } else {
                                // Any status other than 1 shows the server's message and leaves
                                // the form as it is.
                                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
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
     * 发送验证码
     */
    private void sendCode() {
        // Only a non-empty email is required to ask for a code; the agreement is not checked here.
        String email = et_phone.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(activity, "请输入邮箱地址", Toast.LENGTH_SHORT).show();
            return;
        }

        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("way", "email");
        data.put("target", email);
        data.put("scene", "quick_login");
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));//单位秒
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity, "");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = SdkUtil.sendPost(SDKGlobal.URLCODE, data, 1);
                ProgressDialog.removeDialog();
                SdkUtil.LogInfo("URLREGISTER:", result);
                // A reply without "status" or "data" returns before any UI work, so the user sees
                // nothing.
                if (result == null || !result.contains("status") ||
                        !result.contains("data")) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String msg = jsonObject.optString("message");
                            // The server message is shown for every parsed reply, whether it
                            // succeeded or failed.
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                            if (jsonObject.optInt("status") == 1) {
                                // On success the send button is disabled and shows the full count
                                // (60 on first use) before the first tick, and focus moves to the
                                // code field.
                                tv_code.setEnabled(false);
                                tv_code.setText(seconds + "秒后重发");
                                startTimer();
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
     * Needs mSdkListener; without it nothing is stored. A reply missing "status" or "data" and a
     * JSON error both report LOGIN_FAIL, while a status other than 1 only logs and returns without
     * telling the listener.
     */
    public void loginResult(String result) {

        if (GWSDK.getInstance().mSdkListener == null) {
            SdkUtil.LogErr("loginResult", "mSdkListener is null");
            return;
        }

        if (result == null || !result.contains("status") ||
                !result.contains("data")) {
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL,
                    "登陆失败");

            return;
        }


        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(result);

            if (jsonObject.getInt("status") != 1) {
                SdkUtil.LogErr("loginResult", "status != 1");
                return;
            }

            // Cleared before copying so that fields from an earlier login do not stay mixed with
            // the new ones.
            SDKGlobal.userInfo.clear();
            JSONObject obj = jsonObject.getJSONObject("data");
            Iterator<String> iterator = obj.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Every field of data is stored as a string, and the session is also written to
                // shared preferences under sdkSession.
                SDKGlobal.userInfo.put(key, obj.getString(key));
            }
            // Only the keys are logged; the values include the session and password
            SdkUtil.LogInfo("loginResult userInfo keys:" + SDKGlobal.userInfo.keySet().toString());
            SdkUtil.setSharedPreferencesData(activity, "sdkSession",
                    (String) obj.get(SDKGlobal.SESSION));
            // loginStatus is set before the listener hears of success, so a listener reading it
            // sees true.
            SDKGlobal.loginStatus = true;
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_SUCCESS,
                    "登陆成功");

        } catch (JSONException e) {
            e.printStackTrace();
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL,
                    "登陆失败");
        }
    }


    /**
     * Reports the device in the background and ignores the result; promote is included only when
     * set, and it is added before sign so the signature covers it.
     */
    private void upLoadUserDevice() {
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("os", "Android");
        data.put("device", SdkUtil.getDeviceID());
        data.put("uuid", SdkUtil.getUuid(activity));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));//单位秒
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
     * Each call schedules one tick 1000 ms later, and that tick schedules the next while seconds
     * stays above 0. Starting from 60, the ticks show 59 down to 1, and at 0 the button is enabled
     * again and the count goes back to 60.
     */
    private synchronized void startTimer() {
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick uses its own Timer, so it is cancelled as soon as it fires to end that
                // Timer's background thread.
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the activity is destroyed the chain stops without resetting seconds
                        // or touching the views.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        seconds--;
                        if (seconds > 0) {
                            tv_code.setText(seconds + "秒后重发");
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

    @Override
    public String getContentViewId() {
        // Gives the layout as a resource name rather than an id, matching the name-based lookups
        // in initView.
        return "register_email_activity";
    }
}
