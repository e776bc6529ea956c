/*
 * Runs a screen that binds or rebinds an email address to the signed-in account. The host Activity
 * passes itself to onCreate, then initData and initView read the intent extras and wire the click
 * targets to onClick. The code link sends a signed request asking the server to mail a
 * verification code, and on success it starts a one-minute countdown on that link. The confirm
 * button sends a signed bind request, and on success it moves to the success screen through
 * MainLoginActivity. Both requests run on GWSDK's shared executor and return to the UI thread
 * before they touch views or the progress dialog.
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
 * Not an Activity itself: it keeps the host Activity given to onCreate and uses it for every view
 * lookup, intent, toast and navigation step.
 */
public class BindEmailActivity implements Activity_Interface, View.OnClickListener {
    private Activity activity;
    /**
     * View ids are resolved by name in initView and compared with v.getId() in onClick to route
     * taps.
     */
    private int iv_close_id,iv_back_id,tv_code_id,btn_ok_id;
    private ImageView iv_close;
    private EditText et_phone, et_code;
    private TextView tv_code,tv_title;
    /**
     * Seconds left before the code link can be tapped again. sendCode shows it, startTimer lowers
     * it once per second, and it is reset to 60 when it reaches 0.
     */
    private int seconds = 60;
    /**
     * Overwritten in onCreate by the "type" extra. "2" adds old_code to the bind request and
     * switches the code scene to rebind_email.
     */
    private String typeExtra = "1"; //type 1-绑定邮箱  2-修改邮箱
    private String account;
    private String real_name;

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        // Read before initView, which uses it to pick the title.
        typeExtra = activity.getIntent().getStringExtra("type");
    }

    @Override
    public void initData() {

        // The account is not used on this screen. It is only forwarded to the success screen after
        // a bind.
        account = activity.getIntent().getExtras().getString("account","");
        // Forwarded to the success screen, which opens IdCardActivity when this equals "1".
        real_name = activity.getIntent().getExtras().getString("real_name","0"); //是否强制实名

    }

    @Override
    public void initView() {

        int et_phone_id = ResUtil.view(activity, "et_phone");
        int et_code_id = ResUtil.view(activity, "et_code");
        iv_close_id = ResUtil.view(activity, "iv_close");
        tv_code_id = ResUtil.view(activity, "tv_code");
        btn_ok_id = ResUtil.view(activity, "btn_ok");
        iv_back_id = ResUtil.view(activity, "iv_back");
        et_phone = activity.findViewById(et_phone_id);
        et_code = activity.findViewById(et_code_id);
        tv_code = activity.findViewById(tv_code_id);
        iv_close = activity.findViewById(iv_close_id);
        tv_title = activity.findViewById(ResUtil.view(activity, "tv_title"));
        ImageView iv_back = activity.findViewById(iv_back_id);

        // The confirm button only needs a listener, so its view is not kept in a field.
        activity.findViewById(btn_ok_id).setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_code.setOnClickListener(this);
        iv_back.setOnClickListener(this);

        // Only type "1" renames the title. Other types keep the layout's own title text.
        if(typeExtra.equals("1")){
            tv_title.setText("绑定邮箱");
        }

    }



    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Ids with no branch here are ignored.
        int id = v.getId();
        if (id == tv_code_id) {
            //发送邮箱验证码
            sendCode();

        } else if (id == btn_ok_id) {
            //邮箱绑定
            bindEmail();

        } else if (id == iv_close_id) {
            //关闭
            activity.finish();
        }  else if (id == iv_back_id) {
            //返回
            String typeExtra = activity.getIntent().getStringExtra("type");
            //邮箱绑定验证
            Intent intent = new Intent(activity, MainLoginActivity.class);
            // Type "2" (changing an existing email) goes back to CheckCodeActivity with the
            // mobile, user_id and type extras this screen received, so that check step can run
            // again. Any other type returns to AccountInfoActivity. The type is read again from
            // the intent here rather than taken from the field.
            if(typeExtra.equals("2")){
                String email = activity.getIntent().getStringExtra("mobile");
                String user_id = activity.getIntent().getStringExtra("user_id");
                intent.putExtra("activityTypeEnum", "CheckCodeActivity");
                intent.putExtra("mobile", email);
                intent.putExtra("user_id", user_id);
                intent.putExtra("type", typeExtra);
            }else{
                intent.putExtra("activityTypeEnum", "AccountInfoActivity");
            }
            // finish() follows so this screen is not left below the one just opened.
            activity.startActivity(intent);
            activity.finish();
        }
    }


    /**
     * Binds the email. It checks both inputs, builds a signed form, posts
     * it on a pool thread, and on status 1 replaces this screen with the success screen.
     */
    private void bindEmail() {

        // The field named et_phone holds the email address on this screen.
        String email = et_phone.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(activity,"请输入邮箱地址",Toast.LENGTH_SHORT).show();
            return;
        }

        String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity,"请输入验证码",Toast.LENGTH_SHORT).show();
            return;
        }

        // Unix time in whole seconds. For example, 1234567 ms becomes 1234.
        long time = System.currentTimeMillis() / 1000L;
        // A TreeMap keeps the keys sorted whenever the map is iterated. "sign" is added only after
        // generateMd5 has run over the other fields, so it is never part of its own input.
        final TreeMap<String, String> map = new TreeMap<>();
        map.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        map.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        map.put("email", email);
        // A rebind also sends the code from the earlier check step, which arrives in the
        // "send_code" extra.
        if(typeExtra.equals("2")){
            String old_code = activity.getIntent().getStringExtra("send_code");
            map.put("old_code", old_code);
        }
        map.put("code", code);
        map.put("time", String.valueOf(time));
        map.put("sign", SdkUtil.generateMd5(map, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The dialog is shown before dispatch. The UI callback removes it first thing, so every
        // outcome, including early returns, clears it.
        ProgressDialog.loadDialog(activity,"");
        // The request runs off the main thread because Android forbids network calls on the UI
        // thread.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLEMAILBIND, map, 1);
                // Switches back to the UI thread, because the dialog, toasts and navigation must
                // run there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        // A null result, or a body missing either the "status" or the "data"
                        // substring, ends silently with no toast. This test runs on the raw text,
                        // before any JSON parsing.
                        if(result != null){
                            if (!(result.contains("status") && result.contains("data"))) {
                                return;
                            }
                        }else{
                            return;
                        }
                        SdkUtil.LogInfo("URLEMAILBIND:", result);
                        try {
                            // optString and optInt return "" and 0 for missing keys, so a response
                            // with no status counts as a failure.
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.optString("message");
                            int status = jsonObject.optInt("status");
                            // Status 1 is the only value treated as success.
                            if(status == 1){
                                //绑定成功
                                Intent intent = new Intent(activity, MainLoginActivity.class);
                                intent.putExtra("activityTypeEnum", "BindPhoneSuccessActivity");
                                intent.putExtra("account", account);
                                intent.putExtra("phone", email);
                                intent.putExtra("real_name", real_name);
                                // Type "2" tells the success screen to swap its phone wording for
                                // email wording.
                                intent.putExtra("type", "2");
                                activity.startActivity(intent);
                                activity.finish();
                            }else{
                                // On failure the server's own message is shown and the entered
                                // values stay, so the user can retry.
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only printed. The dialog is already gone, so the
                            // screen returns to idle.
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

    }

    /**
     * Asks the server to mail a code to the entered address. An empty address stops with a toast
     * before any request is made.
     */
    private void sendCode() {
        String email = et_phone.getText().toString().trim();
        if (email.isEmpty()) {
            Toast.makeText(activity,"请输入邮箱地址",Toast.LENGTH_SHORT).show();
            return;
        }
        long time = System.currentTimeMillis() / 1000L;
        // The scene is "bind_email" for type "1" and "rebind_email" for any other type, including
        // "2".
        String scene = "bind_email";
        if(typeExtra.equals("1")){
            scene = "bind_email";
        }else{
            scene = "rebind_email";
        }
        final TreeMap<String, String> map = new TreeMap<>();
        map.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        map.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        // "mail" selects email delivery. The phone screen sends "sms" to the same endpoint.
        map.put("way", "mail");
        map.put("target", email);
        map.put("scene", scene);
        map.put("time", String.valueOf(time));
        map.put("sign", SdkUtil.generateMd5(map, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity,"");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLCODE, map, 1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        SdkUtil.LogInfo("URLREGISTER:", result);
                        // Unlike the bind callback, this also rejects an empty string. All of
                        // these cases return without a toast.
                        if (result == null || result.isEmpty() || !(result.contains("status") && result.contains("data"))) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.optString("message");
                            // The server message is toasted whatever the status, so failures and
                            // successes both show it.
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            int status = jsonObject.optInt("status");
                            if(status == 1){
                                // Disabling the link blocks a second request while the countdown
                                // runs. startTimer enables it again at 0.
                                tv_code.setEnabled(false);
                                // The first label uses the current count, for example "60秒后重发"
                                // when seconds is 60.
                                tv_code.setText(seconds+"秒后重发");
                                startTimer();
                                //获取焦点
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
     * Each call schedules a single tick one second later on a new Timer, which the tick cancels so
     * its thread ends. The tick calls startTimer again while seconds is still above 0 and the screen
     * is not finishing, so a full countdown is 60 chained one-shot timers.
     * Trace: 60→59 at one second with label "59秒后重发", and so on until 1→0 at sixty seconds, which
     * enables the link again and resets seconds to 60.
     */
    private synchronized void startTimer(){
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decrement runs on the UI thread, the same thread on which sendCode
                        // reads seconds.
                        seconds = seconds - 1;
                        if (seconds > 0 && !activity.isFinishing()) {
                            tv_code.setText(seconds+"秒后重发");
                            startTimer();
                        } else {
                            tv_code.setEnabled(true);
                            tv_code.setText("获取验证码");
                            // The reset lets the next successful sendCode start again from 60.
                            seconds = 60;
                        }
                    }
                });
            }
        };
        // A one-shot delay of 1000 ms with no repeat period. Repetition comes only from the
        // re-entry into startTimer.
        timer.schedule(timerTask, 1000);

    }


    @Override
    public void onDestroy() {

    }

    @Override
    public void finish() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }



    /**
     * The layout resource name for this screen. That layout must hold the ids that initView looks
     * up.
     */
    @Override
    public String getContentViewId() {
        return "bind_email_activity";
    }



}
