/*
 * Drives a password screen that either changes the signed-in user's password or resets it with a
 * code obtained earlier. onCreate reads the mode, code and account from the launching intent.
 * initView binds the views and, in reset mode, hides the old-password row. onClick routes taps to
 * the two show/hide toggles, submit and back. Submit validates the fields, posts a signed TreeMap
 * request on GWSDK.threadPoolExecutor, reads the JSON reply back on the UI thread and closes the
 * screen when status is 1.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.interfaceListener.Activity_Interface;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the host Activity and the resource ids that initView resolves. The int id fields are
 * compared against View.getId in onClick, so initView must run before any click arrives.
 */
class ChangePwdActivity implements Activity_Interface,View.OnClickListener {

    private Activity activity;
    private int btn_ok_id;
    private int iv_back_id;
    private ImageView iv_eye;
    private int iv_eye_id;
    private int mimabuyizhi;
    private EditText et_now_pwd;
    private ImageView iv_eye2;
    private int iv_eye2_id;
    private EditText et_new_pwd2;
    private EditText et_new_pwd;
    /**
     * isopen and isopen2 track the two eye icons independently. Each click picks an input type
     * from its flag and then flips that flag.
     */
    private boolean isopen=false;
    private boolean isopen2=false;
    private int sdk_eye1;
    private int sdk_eye2;
    /**
     * type selects the flow, while send_code and account are only used by the reset request built
     * in btn_new_pwd.
     */
    private String type,send_code, account;


    @Override
    public void onCreate(Activity activity) {
        this.activity=activity;

        type = this.activity.getIntent().getStringExtra("type");//1:修改密码   2：重置弹窗
        send_code = this.activity.getIntent().getStringExtra("send_code");
        account = this.activity.getIntent().getStringExtra("account");

        // Resetting both flags here means the first tap on either eye always applies the masked
        // password type.
        isopen = false;
        isopen2 = false;
    }

    @Override
    public String getContentViewId() {
        return "change_password_activity";
    }

    @Override
    public void initView() {

        // Resource ids are looked up by name through ResUtil at runtime, so the layout and
        // drawables must define these exact names.
        mimabuyizhi = ResUtil.string(activity, "mimabuyizhi");
        sdk_eye1 = ResUtil.drawable(activity, "sdk_eye1");
        sdk_eye2 = ResUtil.drawable(activity, "sdk_eye2");

        iv_eye_id = ResUtil.view(activity, "iv_eye");
        iv_eye2_id = ResUtil.view(activity, "iv_eye2");
        btn_ok_id = ResUtil.view(activity, "btn_ok");
        iv_back_id = ResUtil.view(activity, "iv_back");
        et_now_pwd = activity.findViewById(ResUtil.view(activity, "et_now_pwd"));
        LinearLayout ll_pwd = activity.findViewById(ResUtil.view(activity, "ll_pwd"));
        et_new_pwd2 = activity.findViewById(ResUtil.view(activity, "et_new_pwd2"));
        et_new_pwd = activity.findViewById(ResUtil.view(activity, "et_new_pwd"));
        iv_eye = activity.findViewById(iv_eye_id);
        iv_eye2 = activity.findViewById(iv_eye2_id);

        // type is dereferenced here without a null check, so the launching intent is expected to
        // carry the "type" extra.
        if(type.equals("2")){
            ll_pwd.setVisibility(View.GONE);
        }
        activity.findViewById(btn_ok_id).setOnClickListener(this);
        activity.findViewById(iv_back_id).setOnClickListener(this);
        iv_eye.setOnClickListener(this);
        iv_eye2.setOnClickListener(this);



    }

    @Override
    public void initData() {
        TreeMap<String, String> data = new TreeMap<>();

    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The same toggle pattern serves both eyes. A false flag gives the field
        // TYPE_CLASS_TEXT|TYPE_TEXT_VARIATION_PASSWORD and icon sdk_eye2; a true flag gives the
        // visible-password variation and sdk_eye1.
        if (id == iv_eye_id){

            if(isopen == false){
                et_now_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                iv_eye.setBackgroundResource(sdk_eye2);

            }else{
                et_now_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                iv_eye.setBackgroundResource(sdk_eye1);
            }
            isopen =! isopen;
            // keep the cursor at the end of the text
            Editable etable = et_now_pwd.getText();
            Selection.setSelection(etable, etable.length());
        }
        // The second eye controls et_new_pwd only; the confirmation field et_new_pwd2 keeps its
        // input type.
        if (id == iv_eye2_id){

            if(isopen2 == false){
                et_new_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                iv_eye2.setBackgroundResource(sdk_eye2);

            }else{
                et_new_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                iv_eye2.setBackgroundResource(sdk_eye1);
            }
            isopen2 =! isopen2;
            // keep the cursor at the end of the text
            Editable etable = et_new_pwd.getText();
            Selection.setSelection(etable, etable.length());
        }
        if (id==btn_ok_id){
            changePwd();
        }
        // Back starts MainLoginActivity with activityTypeEnum naming the account-info screen, then
        // finishes this one.
        if (id==iv_back_id){
            Intent intent = new Intent(activity,MainLoginActivity.class);
            intent.putExtra("activityTypeEnum","AccountInfoActivity");
            activity.startActivity(intent);
            activity.finish();
        }
    }


    /**
     * All three fields are trimmed, so a field holding only spaces counts as empty. The single |
     * evaluates every isEmpty call but gives the same answer as ||.
     */
    private void changePwd(){
        String old_pwd = et_now_pwd.getText().toString().trim();
        String new_pwd = et_new_pwd.getText().toString().trim();
        String new_pwd2 = et_new_pwd2.getText().toString().trim();
        // Outside mode "2" all three fields are required. In mode "2" the old-password row is
        // hidden, so only the two new entries are checked.
        if(!type.equals("2")) {
            if (old_pwd.isEmpty() | new_pwd2.isEmpty() | new_pwd.isEmpty()) {
                Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            if (new_pwd.isEmpty() | new_pwd2.isEmpty()) {
                Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // A mismatch shows the mimabuyizhi string resource and stops, so "abc1" against "abc2"
        // never reaches the network.
        if (!new_pwd2.equals(new_pwd)){
            Toast.makeText(activity,mimabuyizhi,Toast.LENGTH_SHORT).show();
            return;
        }

        // Only type "1" posts a change. Every other value, not just "2", goes to the reset flow,
        // which uses the code and account from the intent.
        if (type.equals("1")){
            postPwd(old_pwd, new_pwd2);
        }else{
            resetPwd();
        }


    }

    /**
     * resetPwd delegates to btn_new_pwd, which reads and checks the new-password fields again
     * before sending.
     */
    private void resetPwd(){
        btn_new_pwd();
    }

    /**
     * Sends the old and new passwords with the app id and the current session. The session comes
     * from SDKGlobal.userInfo, so this flow needs a signed-in user.
     */
    private void postPwd(String old_pwd, String new_pwd){
        TreeMap<String,String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("old_password", old_pwd);
        data.put("new_password", new_pwd);
        // time is in whole seconds, so 1234567 ms becomes "1234".
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        // sign is computed with the app key from the entries already in the map, so it must be the
        // last entry put. A field added afterwards would not be covered by it.
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity,"");
        // The post blocks, so it runs on the SDK thread pool, and UI work is handed back with
        // runOnUiThread.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        String result = SdkUtil.sendPost(SDKGlobal.URLMODIFY, data,3);
                        ProgressDialog.removeDialog();
                        SdkUtil.LogInfo("URLMODIFY:", result);
                        activity.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       JSONObject jo = null;
                                                       try {
                                                           // No answer (null) fails like a body that is not JSON.
                                                           jo = new JSONObject(result == null ? "" : result);
                                                           String message = jo.optString("message");
                                                           JSONObject dataJo = jo.optJSONObject("data");
                                                           int status = jo.optInt("status");
                                                           // Status 1 closes the screen, and the server message
                                                           // is toasted in every case, including on success.
                                                           if (status == 1) {
                                                               activity.finish();
                                                           }
                                                           Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                                       } catch (JSONException e) {
                                                           e.printStackTrace();
                                                           Toast.makeText(activity, "修改密码失败", Toast.LENGTH_SHORT).show();
                                                       }
                                                   }
                                               }
                        );
                    }
                }
        );
    }

    /**
     * Builds the reset request from the verification code and account passed in by the launching
     * intent, not from the session.
     */
    private void btn_new_pwd(){
        String new_pwd = et_new_pwd.getText().toString().trim();
        String new_pwd2 = et_new_pwd2.getText().toString().trim();
        // These empty and mismatch checks already passed in changePwd, the only route here, so on
        // that route they do not fire.
        if (new_pwd.isEmpty() | new_pwd2.isEmpty()) {
            Toast.makeText(activity, "请输入正确的密码", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!new_pwd.equals(new_pwd2)){
            Toast.makeText(activity,mimabuyizhi,Toast.LENGTH_SHORT).show();
            return;
        }

        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("code", send_code);
        data.put("account", account);
        data.put("password", new_pwd);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity, "Loading...");
        GWSDK.threadPoolExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final String result = SdkUtil.sendPost(SDKGlobal.URLRESET, data,1);
                        SdkUtil.LogInfo("URLRESET:", result);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is removed on the UI thread before anything else. The
                                // reply is parsed only when it is non-null and contains both
                                // "status" and "data"; otherwise the dialog just closes without a
                                // message.
                                ProgressDialog.removeDialog();
                                if (result != null) {
                                    if (result.contains("status") && result.contains("data")) {
                                        JSONObject jo = null;
                                        try {
                                            jo = new JSONObject(result);
                                            String message = jo.optString("message");
                                            JSONObject dataJo = jo.optJSONObject("data");
                                            int status = jo.optInt("status");
                                            if (status == 1) {
                                                activity.finish();
                                            }
                                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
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
     * finish and onDestroy perform no cleanup of their own.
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
