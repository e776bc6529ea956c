/*
 * Runs a screen that binds or rebinds a mobile number, using the same flow as the email screen but
 * with SMS codes. The host Activity passes itself to onCreate, initData reads the account and
 * real-name flag, and initView loads localized strings and wires the close, back, code and confirm
 * taps. The code link requests an SMS code and then counts down for sixty seconds. The confirm
 * button posts a signed bind and, on status 1, opens the success screen. The "type" extra chooses
 * the mode: "1" is a first bind with a close button, and "3" is a rebind that also sends the
 * earlier check code. The close button can route the user to ID verification first.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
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
 * Not an Activity itself: it works through the host Activity stored by onCreate.
 */
public class BindPhoneActivity implements Activity_Interface, View.OnClickListener {
    private Activity activity;
    private int iv_close_id,iv_back_id,tv_code_id,btn_ok_id;
    private ImageView iv_close;
    private EditText et_phone, et_code;
    private TextView tv_code,tv_title;
    private int seconds = 60;
    /**
     * A missing extra leaves this null, and initView, bindPhone and sendCode each check for null
     * before comparing.
     */
    private String typeExtra = "1"; //type 1-绑定手机  3-修改绑定
    private String account;
    private String real_name;
    /**
     * An int resource id from ResUtil.string, passed to the Toast.makeText overload that takes a
     * string resource id.
     */
    private int enterPhoneNum; //请输入手机号
    /**
     * Unlike the two int fields, this holds resolved text from ResUtil.stringValue.
     */
    private String enterMsgCode; //请输入验证码
    /**
     * A resource id that TextView.setText(int) turns into the idle label when the countdown ends.
     */
    private int getMsgCode; //获取验证码

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        typeExtra = activity.getIntent().getStringExtra("type");


    }

    @Override
    public void initData() {

        account = activity.getIntent().getExtras().getString("account","");
        real_name = activity.getIntent().getExtras().getString("real_name","0"); //是否强制实名

    }

    @Override
    public void initView() {

        //获取多语言
        enterMsgCode = ResUtil.stringValue(activity,"enterMsgCode"); //请输入验证码
        // The strings are loaded in initView, so toasts that rely on them work only after initView
        // has run.
        getMsgCode = ResUtil.string(activity,"getMsgCode"); //获取验证码
        enterPhoneNum = ResUtil.string(activity,"enterPhoneNum"); //请输入手机号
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

        activity.findViewById(btn_ok_id).setOnClickListener(this);
        iv_close.setOnClickListener(this);
        tv_code.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        // With no type, both icons and the title stay as the layout defines them.
        if(typeExtra!=null){
            // A first bind shows only the close icon. The back icon is hidden, so there is no step
            // to return to.
            if(typeExtra.equals("1")){
                iv_close.setVisibility(View.VISIBLE);
                iv_back.setVisibility(View.GONE);
            }else if(typeExtra.equals("3")){
                // Type "3" keeps both icons and only renames the title.
                tv_title.setText("绑定新手机");
            }
        }

    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iv_close_id) {
            //关闭
            if(real_name.equals("1")){
                //跳转到实名界面
                Intent intent = new Intent(activity, MainLoginActivity.class);
                // When real_name is "1", closing does not skip verification: IdCardActivity opens,
                // carrying the account and the flag.
                intent.putExtra("activityTypeEnum", "IdCardActivity");
                intent.putExtra("account", account);
                intent.putExtra("real_name", real_name);
                activity.startActivity(intent);
            }
            // Runs in both cases, so this screen always closes.
            activity.finish();
        } else if (id == tv_code_id) {
            //发送手机号验证码
            sendCode();

        } else if (id == btn_ok_id) {
            //绑定手机
            bindPhone();

        }  else if (id == iv_back_id) {
            //返回
            String mobile = activity.getIntent().getStringExtra("mobile");
            String user_id = activity.getIntent().getStringExtra("user_id");
            Intent intent = new Intent(activity, MainLoginActivity.class);
            // Goes to AccountInfoActivity unless the type is "3" and both mobile and user_id are
            // non-empty. For example, type "3" with mobile "abc" and user_id "" still goes to
            // AccountInfoActivity, and so does a missing type, mobile or user_id extra.
            if(!"3".equals(typeExtra) || TextUtils.isEmpty(mobile) || TextUtils.isEmpty(user_id)){
                intent.putExtra("activityTypeEnum", "AccountInfoActivity");
            }else{
                // Unlike the email screen, the type is not forwarded to CheckCodeActivity here.
                intent.putExtra("activityTypeEnum", "CheckCodeActivity");
                intent.putExtra("mobile", mobile);
                intent.putExtra("user_id", user_id);
            }
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Checks the number and the code, posts a signed bind request on a pool thread, and on status
     * 1 replaces this screen with the success screen. On any other status it shows the server
     * message.
     */
    private void bindPhone() {

        String phone = et_phone.getText().toString().trim();
        if (phone.isEmpty()) {
            // The int overload of Toast.makeText resolves the localized text from the resource id.
            Toast.makeText(activity,enterPhoneNum,Toast.LENGTH_SHORT).show();
            return;
        }

        String code = et_code.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(activity,enterMsgCode,Toast.LENGTH_SHORT).show();
            return;
        }

        // Unix time in whole seconds. For example, 1234567 ms becomes 1234.
        long time = System.currentTimeMillis() / 1000L;
        // The sorted map gives a fixed key order when iterated. "sign" is added only after it has
        // been computed from the other fields.
        final TreeMap<String, String> map = new TreeMap<>();
        map.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        map.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        map.put("mobile", phone);
        // Only a rebind sends old_code, taken from the "send_code" extra of the earlier check
        // step.
        if(typeExtra!=null && typeExtra.equals("3")){
            String old_code = activity.getIntent().getStringExtra("send_code");
            map.put("old_code", old_code);
        }
        map.put("code", code);
        map.put("time", String.valueOf(time));
        map.put("sign", SdkUtil.generateMd5(map, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The dialog is removed first thing in the UI callback, so early returns also clear it.
        ProgressDialog.loadDialog(activity,"");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLBIND, map, 1);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null result, or one missing the "status" or "data" substring, ends
                        // silently after the dialog is removed.
                        ProgressDialog.removeDialog();
                        if(result != null){
                            if (!(result.contains("status") && result.contains("data"))) {
                                return;
                            }
                        }else{
                            return;
                        }
                        SdkUtil.LogInfo("URLRBIND:", result);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.optString("message");
                            // A missing status reads as 0 and is treated as a failure.
                            int status = jsonObject.optInt("status");
                            if(status == 1){
                                //绑定成功
                                Intent intent = new Intent(activity, MainLoginActivity.class);
                                intent.putExtra("activityTypeEnum", "BindPhoneSuccessActivity");
                                intent.putExtra("account", account);
                                intent.putExtra("phone", phone);
                                intent.putExtra("real_name", real_name);
                                // Type "1" keeps the success screen's phone wording, which changes
                                // only for type "2".
                                intent.putExtra("type", "1");
                                activity.startActivity(intent);
                                activity.finish();
                            }else{
                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A parse failure is only printed, and the screen stays usable.
                            e.printStackTrace();
                        }

                    }
                });
            }
        });

    }

    /**
     * Requests an SMS code for the entered number. An empty number stops with a localized toast
     * before any request is made.
     */
    private void sendCode() {
        String phone = et_phone.getText().toString().trim();
        if (phone.isEmpty()) {
            Toast.makeText(activity,enterPhoneNum,Toast.LENGTH_SHORT).show();
            return;
        }
        long time = System.currentTimeMillis() / 1000L;
        // The scene defaults to "bind". Only type "3" switches it to "rebind", so a null or "1"
        // type sends "bind".
        String scene = "bind";
        if(typeExtra!=null && typeExtra.equals("3")){
            scene = "rebind";
        }
        final TreeMap<String, String> map = new TreeMap<>();
        map.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        map.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        // "sms" selects text-message delivery from the same endpoint the email screen uses with
        // "mail".
        map.put("way", "sms");
        map.put("target", phone);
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
                        // Null, empty, or a body missing either marker ends without a toast.
                        if (result == null || result.isEmpty() || !(result.contains("status") && result.contains("data"))) {
                            return;
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.optString("message");
                            // The server message is shown for every status, success included.
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            int status = jsonObject.optInt("status");
                            if(status == 1){
                                // Disables the link so a second request can't start mid-countdown.
                                tv_code.setEnabled(false);
                                // The label shows the bare count, for example "60s".
                                tv_code.setText(seconds+"s");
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
     * Chains one-shot one-second timers, each cancelled by its own tick so its thread ends: each
     * tick lowers seconds on the UI thread and calls startTimer again while the count is above 0
     * and the screen is not finishing. From 60, the label reads "59s" after one
     * second, and at sixty seconds the count hits 0, the link is enabled again, and seconds resets
     * to 60.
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
                        seconds = seconds - 1;
                        if (seconds > 0 && !activity.isFinishing()) {
                            tv_code.setText(seconds+"s");
                            startTimer();
                        } else {
                            tv_code.setEnabled(true);
                            // Restores the localized idle label through its resource id.
                            tv_code.setText(getMsgCode);
                            seconds = 60;
                        }
                    }
                });
            }
        };
        // A single run after 1000 ms with no period. Repetition comes only from the re-entry into
        // startTimer.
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
     * The layout resource name for this screen, which must hold every id looked up in initView.
     */
    @Override
    public String getContentViewId() {
        return "bind_phone_activity";
    }



}
