/*
 * Verifies that the user controls the phone number or email already bound to the account. The
 * launching intent supplies the mode, the bound address shown read-only, and the account fields.
 * Tapping the code label requests a code and starts a 60-second countdown, and submitting posts
 * the typed code for checking. On success it passes the code and account data on to the phone- or
 * email-binding screen through MainLoginActivity. Network calls run on GWSDK.threadPoolExecutor,
 * and results return through runOnUiThread.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.interfaceListener.Activity_Interface;

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sendCodeType and scene default to the phone case, and initView switches both when the mode is
 * "2".
 */
public class CheckCodeActivity implements Activity_Interface, View.OnClickListener {
    private Activity activity;
    private String account, real_name, user_id, mobile;
    private EditText et_phone;
    private TextView tv_code;
    private int tv_code_id;
    private int btn_ok_id;
    /**
     * Countdown shared by sendCode and the timer chain; the chain restores it to 60 when it
     * reaches 0.
     */
    private int seconds = 60;
    private int iv_close_id;
    private EditText et_code;
    private String typeExtra;
    private String sendCodeType = "sms";
    private ImageView iv_close;
    private String scene = "unbind";
    private int iv_back_id;


    @Override
    public String getContentViewId() {
        return "bind_phone_activity";
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        typeExtra = this.activity.getIntent().getStringExtra("type");//2：绑定邮箱
        // mobile is displayed by initView and forwarded unchanged to the next screen after a
        // successful check.
        mobile = this.activity.getIntent().getStringExtra("mobile");

    }

    @Override
    public void initView() {
        int et_phone_id = ResUtil.view(activity, "et_phone");
        int et_code_id = ResUtil.view(activity, "et_code");
        iv_close_id = ResUtil.view(activity, "iv_close");
        tv_code_id = ResUtil.view(activity, "tv_code");
        btn_ok_id = ResUtil.view(activity, "btn_ok");
        iv_back_id = ResUtil.view(activity, "iv_back");
        int tvTitleId = ResUtil.view(activity, "tv_title");
        int ivPhoneId = ResUtil.view(activity, "iv_phone");
        int phoneIdRes = ResUtil.drawable(activity, "sdk_icon_phone");
        int emailIdRes = ResUtil.drawable(activity, "sdk_icon_email");

        et_phone = activity.findViewById(et_phone_id);
        et_code = activity.findViewById(et_code_id);
        tv_code = activity.findViewById(tv_code_id);
        iv_close = activity.findViewById(iv_close_id);
        ImageView iv_phone = activity.findViewById(ivPhoneId);
        ImageView iv_back = activity.findViewById(iv_back_id);
        TextView tv_title = activity.findViewById(tvTitleId);

        activity.findViewById(btn_ok_id).setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_code.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        // Phone wording and icon are set first so that the mode check below only has to override
        // them.
        tv_title.setText("验证绑定手机");
        iv_phone.setBackgroundResource(phoneIdRes);

        // Any typeExtra other than "2", including null, keeps phone mode with way "sms" and scene
        // "unbind".
        if (typeExtra != null) {
            if (typeExtra.equals("2")) {
                tv_title.setText("验证绑定邮箱");
                iv_phone.setBackgroundResource(emailIdRes);
                sendCodeType = "mail";
                scene = "unbind_email";
            }
        }

        // The bound address is shown but disabled, so it cannot be edited. Requests use user_id,
        // not this field.
        et_phone.setText(mobile);
        et_phone.setEnabled(false);
    }

    @Override
    public void initData() {
        // account and user_id default to empty and real_name to "0" when missing. user_id becomes
        // the target of sendCode and the user_id of codecheck, so it must be set before the user
        // taps.
        account = this.activity.getIntent().getExtras().getString("account", "");
        real_name = this.activity.getIntent().getExtras().getString("real_name", "0");
        user_id = this.activity.getIntent().getExtras().getString("user_id", "");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == tv_code_id) {
            sendCode();
        } else if (id == btn_ok_id) {
            codecheck();

        } else if (id == iv_back_id) {
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum","AccountInfoActivity");
            activity.startActivity(intent);
            activity.finish();
        } else if (id == iv_close_id) {
            activity.finish();
        }
    }

    /**
     * Requests a code for the current session with way, target and scene chosen by mode. In phone
     * mode that means way "sms", scene "unbind" and target user_id.
     */
    private void sendCode() {
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("way", sendCodeType);
        data.put("target", user_id);
        data.put("scene", scene);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        // sign is built from the entries already present, so it has to be the last one put.
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity, "");
        GWSDK.threadPoolExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final String result = SdkUtil.sendPost(SDKGlobal.URLCODE, data,1);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialog.removeDialog();
                                // Only a non-null reply containing both "status" and "data" is
                                // parsed; anything else just closes the dialog.
                                if (result != null ) {
                                    if ( result.contains("status") && result.contains("data")) {
                                        SdkUtil.LogInfo("URLREGISTER:", result);
                                        JSONObject jo = null;
                                        try {
                                            jo = new JSONObject(result);
                                            String message = jo.optString("message");
                                            // The server message is toasted before the status
                                            // check, so both success and failure show it.
                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                            int status = jo.optInt("status");
                                            // On success the label is disabled so no second
                                            // request can start during the countdown. It shows
                                            // "60s", and focus moves to the code field.
                                            if (status == 1) {
                                                //发送验证码后开始倒计时
                                                tv_code.setEnabled(false);
                                                tv_code.setText(seconds + "s");
                                                startTimer();
                                                et_code.setFocusable(true);
                                                et_code.setFocusableInTouchMode(true);
                                                et_code.requestFocus();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * 定时器
     */
    private synchronized void startTimer() {
        // Each call schedules one one-shot task 1000 ms later on a new Timer, which the task
        // cancels so its thread ends. The task runs its tick on the UI thread and calls startTimer
        // again, so the countdown is a chain of single ticks rather than a repeating timer.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Trace from 60: the first tick shows "59s". When seconds is 1, the next
                        // tick drops it to 0, re-enables the label, restores its text and sets
                        // seconds back to 60 without rescheduling, which ends the chain after 60
                        // ticks, or at the first tick after the screen starts finishing.
                        seconds--;
                        if (seconds > 0 && !activity.isFinishing()) {
                            tv_code.setText(seconds + "s");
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

    /**
     * An empty code shows the pleaseEnterCodeDesc string and stops before any request is built.
     */
    private void codecheck() {
        final String send_code = et_code.getText().toString().trim();
        if (send_code.isEmpty()) {
            int pleaseEnterCodeDesc = ResUtil.string(activity, "pleaseEnterCodeDesc");
            Toast.makeText(activity, pleaseEnterCodeDesc, Toast.LENGTH_SHORT).show();
            return;
        }

        // The check is keyed by user_id rather than the session. send_code is final so the UI
        // callback can forward it.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("user_id", user_id);
        data.put("code", send_code);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        GWSDK.threadPoolExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final String result = SdkUtil.sendPost(SDKGlobal.URLCODECHECK, data,1);
                        SdkUtil.LogInfo("URLCODECHECK:", result);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressDialog.removeDialog();
                                if (result != null ) {
                                    if ( result.contains("status") && result.contains("data")) {
                                        JSONObject jo = null;
                                        try {
                                            jo = new JSONObject(result);
                                            String message = jo.optString("message");
                                            int status = jo.optInt("status");
                                            // On status 1 the typed code travels with mobile,
                                            // user_id and account to the next screen. Mode "2"
                                            // goes to BindEmailActivity and keeps type "2"; every
                                            // other mode goes to BindPhoneActivity with type "3".
                                            if (status == 1) {
                                                Intent intent = new Intent(activity, MainLoginActivity.class);
                                                if ("2".equals(typeExtra)) {
                                                    intent.putExtra("activityTypeEnum", "BindEmailActivity");
                                                    intent.putExtra("type", typeExtra);
                                                    intent.putExtra("send_code", send_code);
                                                    intent.putExtra("mobile", mobile);
                                                    intent.putExtra("user_id", user_id);
                                                    intent.putExtra("account", account);
                                                } else {
                                                    intent.putExtra("activityTypeEnum", "BindPhoneActivity");
                                                    intent.putExtra("type", "3");
                                                    intent.putExtra("send_code", send_code);
                                                    intent.putExtra("mobile", mobile);
                                                    intent.putExtra("user_id", user_id);
                                                    intent.putExtra("account", account);
                                                }
                                                activity.startActivity(intent);
                                                activity.finish();
                                            } else {
                                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }

                            }
                        });
                    }
                }
        );
    }

    /**
     * Nothing is stopped here; a countdown chain that has already started ends at its next tick,
     * once the host activity is finishing.
     */
    @Override
    public void finish() {

    }

    @Override
    public void onDestroy() {
    }

    /**
     * Returns false for every key, so this screen never reports a key as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
