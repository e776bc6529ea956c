/*
 * Drives an account-info screen for a host Activity that hands itself over through onCreate and
 * inflates the layout named by getContentViewId. initView resolves view ids by name at run time,
 * wires every clickable view to this object's onClick, and picks the phone or email row from the
 * register mode. initData posts a signed user-info request on the SDK thread pool, then fills the
 * text views and the account, user_id, mobile and email fields on the UI thread. onClick reads
 * those fields to choose and parametrize the next screen; until a successful response has filled
 * them, the phone and email branches treat both as unbound. Nickname edits follow the same signed-request
 * pattern.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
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
 * Implements View.OnClickListener so that one onClick serves every clickable view, telling them
 * apart by view id.
 */
class AccountInfoActivity implements Activity_Interface, View.OnClickListener {
    /**
     * Resource ids resolved in initView and kept so onClick can compare them with v.getId().
     */
    private int rl_nickname_id,  ll_change_pwd_id,  iv_close_id,  btn_logout_id,  rl_email_id;
    private Activity activity;
    private TextView tv_account;
    /**
     * Set from the user-info response; user_id, mobile and email start as "", while account stays
     * null until a successful response.
     */
    private String account, user_id = "", mobile = "", email = "";
    private TextView tv_phone, tv_nickname, tv_email;
    private int ll_phone_id,  rl_phone_id, iv_touxiang_id,iv_nickname_id;
    private LinearLayout ll_nickname;
    private RelativeLayout rl_phone, rl_email;
    private LinearLayout ll_phone, ll_change_pwd;
    private ImageView iv_touxiang, iv_nickname;
    private EditText et_nickname;

    @Override
    public void onCreate(Activity activity) {
        // Every other method uses this reference for lookups, dialogs and navigation, so onCreate
        // must run first.
        this.activity = activity;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Always reports the key as not handled.
        return false;
    }

    @Override
    public String getContentViewId() {
        // Returns the layout's resource name rather than a numeric R id.
        return "account_info_activity";
    }

    @Override
    public void initView() {
        // Ids are looked up by name through ResUtil.view; the ones onClick needs are stored in
        // fields, and the rest are only used locally to find their views.
        int tv_nickname_id = ResUtil.view(activity, "tv_nickname");
        int iv_xiugai_id = ResUtil.view(activity, "iv_xiugai");
        int tv_account_id = ResUtil.view(activity, "tv_account");
        btn_logout_id = ResUtil.view(activity, "btn_logout");
        ll_change_pwd_id = ResUtil.view(activity, "ll_change_pwd");
        iv_close_id = ResUtil.view(activity, "iv_close");
        int tv_phone_id = ResUtil.view(activity, "tv_phone");
        int tv_email_id = ResUtil.view(activity, "tv_email");
        rl_phone_id = ResUtil.view(activity, "rl_phone");
        ll_phone_id = ResUtil.view(activity, "ll_phone");
        rl_email_id = ResUtil.view(activity, "rl_email");
        iv_touxiang_id = ResUtil.view(activity, "iv_touxiang");
        rl_nickname_id = ResUtil.view(activity, "rl_nickname");
        int ll_nickname_id = ResUtil.view(activity, "ll_nickname");
        int et_nickname_id = ResUtil.view(activity, "et_nickname");
        iv_nickname_id = ResUtil.view(activity, "iv_nicknamex");
        tv_nickname = activity.findViewById(tv_nickname_id);
        RelativeLayout rl_nickname = activity.findViewById(rl_nickname_id);
        tv_account = activity.findViewById(tv_account_id);
        ll_change_pwd = activity.findViewById(ll_change_pwd_id);
        rl_email = activity.findViewById(rl_email_id);
        tv_phone = activity.findViewById(tv_phone_id);
        tv_email = activity.findViewById(tv_email_id);
        rl_phone = activity.findViewById(rl_phone_id);
        ll_phone = activity.findViewById(ll_phone_id);
        iv_touxiang = activity.findViewById(iv_touxiang_id);
        ll_nickname = activity.findViewById(ll_nickname_id);
        et_nickname = activity.findViewById(et_nickname_id);
        iv_nickname = activity.findViewById(iv_nickname_id);
        // Only these views get a listener; tv_phone, tv_email, ll_phone and ll_nickname get no
        // click handling.
        rl_phone.setOnClickListener(this);
        rl_nickname.setOnClickListener(this);
        ll_change_pwd.setOnClickListener(this);
        activity.findViewById(iv_close_id).setOnClickListener(this);
        activity.findViewById(btn_logout_id).setOnClickListener(this);
        iv_touxiang.setOnClickListener(this);
        rl_email.setOnClickListener(this);
        iv_nickname.setOnClickListener(this);
        String lang = SDKGlobal.initInfo.get(SDKGlobal.H5SDK_LANGUAGE);
        // A register_mode of "2" shows only the email row, and any other value shows only the
        // phone row, so exactly one of the two is visible.
        if(SDKGlobal.register_mode.equals("2")){
            rl_phone.setVisibility(View.GONE);
            rl_email.setVisibility(View.VISIBLE);
        }else {
            rl_phone.setVisibility(View.VISIBLE);
            rl_email.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {
        // TreeMap iterates its keys in sorted order, so the parameters are handed to generateMd5
        // in that order. The sign is computed before it is put into the map, so it is not part of
        // its own input.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        // Seconds rather than milliseconds, e.g. 12345678 ms becomes "12345".
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The dialog opens before the background work starts and is removed first thing in the UI
        // callback, whatever the response was.
        ProgressDialog.loadDialog(activity, "Loading...");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread so the network call stays off the UI thread.
                final String result = SdkUtil.sendPost(SDKGlobal.URLUserInfo, data, 3);
                // View changes must happen on the UI thread, so the result is handed back through
                // runOnUiThread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        // On a null or blank response, only the dialog is removed and the views
                        // keep their layout text.
                        if (result != null && result.trim().length() > 0) {
                            SdkUtil.LogInfo("URLUserInfo", result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                // Only status 1 updates the screen. A missing status makes getInt
                                // throw JSONException, which the catch below swallows.
                                if (jsonObject.getInt("status") == 1) {
                                    JSONObject userData = jsonObject.getJSONObject("data");
                                    // optString yields "" for missing keys, so an unbound mobile or
                                    // email stays "".
                                    account = userData.optString("account");
                                    user_id = userData.optString("user_id");
                                    mobile = userData.optString("mobile");
                                    email = userData.optString("email");
                                    String nickname = userData.optString("nickname");
                                    String hasBindDesc = ResUtil.stringValue(activity, "hasBindDesc");
                                    String acHasfixDesc = ResUtil.stringValue(activity, "AcHasfixDesc");
                                    tv_account.setText(acHasfixDesc + " " + account);
                                    tv_nickname.setText(nickname);
                                    // An unbound phone or email leaves that row's layout text in
                                    // place.
                                    if (!mobile.equals("")) {
                                        tv_phone.setText(hasBindDesc + mobile);
                                    }
                                    if (!email.equals("")) {
                                        tv_email.setText(hasBindDesc + email);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
        });

    }

    @Override
    public void onClick(View v) {
        // An if/else chain is used because the ids are run-time field values, not compile-time
        // constants that a switch would require.
        int id = v.getId();
        if (id == ll_change_pwd_id) {
            // All navigation goes through MainLoginActivity, with activityTypeEnum naming the
            // target screen, and this screen finishes after starting it.
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "ChangePwdActivity");
            intent.putExtra("type", "1");
            activity.startActivity(intent);
            activity.finish();
        } else if (id == rl_phone_id) {
            // With no bound phone this opens BindPhoneActivity with type "2"; with a bound phone
            // it opens CheckCodeActivity with type "".
            String activityTypeEnum = "CheckCodeActivity", type = "2";
            if (mobile.equals("")) {
                activityTypeEnum = "BindPhoneActivity";
            } else {
                type = "";
            }
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", activityTypeEnum);
            intent.putExtra("account", account);
            intent.putExtra("mobile", mobile);
            intent.putExtra("user_id", user_id);
            intent.putExtra("type", type);
            activity.startActivity(intent);
            activity.finish();
        } else if (id == iv_close_id) {
            activity.finish();
        } else if (id == btn_logout_id) {
            // User info, including the session, is cleared before the logout callback fires.
            SDKGlobal.userInfo.clear();
            GWSDK.getInstance().sdkLogoutSuccess();
            SdkUtil.LogInfo("LOGOUT_SUCCESS");
            activity.finish();
        } else if (id == rl_email_id) {
            // With no bound email this opens BindEmailActivity with type "1"; otherwise it opens
            // CheckCodeActivity with type "2". Either way the email travels under the "mobile"
            // extra key.
            String activityTypeEnum = "CheckCodeActivity", type = "2";
            if (email.equals("")) {
                activityTypeEnum = "BindEmailActivity";
                type = "1";
            }
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", activityTypeEnum);
            intent.putExtra("account", account);
            intent.putExtra("mobile", email);
            intent.putExtra("user_id", user_id);
            intent.putExtra("type", type);
            activity.startActivity(intent);
            activity.finish();
        } else if (id == rl_nickname_id) {
            // Shows the nickname editor; setNickName's response hides it again.
            ll_nickname.setVisibility(View.VISIBLE);
        } else if (id == iv_nickname_id) {
            setNickName();
        }
    }

    @Override
    public void finish() {

    }

    private void setNickName() {
        // The input is trimmed, so whitespace-only input counts as empty and is rejected with a
        // toast before any request is made.
        final String nickname = et_nickname.getText().toString().trim();
        if (nickname.isEmpty()) {
            Toast.makeText(activity, "请输入昵称", Toast.LENGTH_SHORT).show();
            return;
        }
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("nickname", nickname);
        // Uses the same signing scheme as initData, with the nickname included among the signed
        // parameters.
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity, "Loading...");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = SdkUtil.sendPost(SDKGlobal.URLNICKNAMESET, data, 3);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        // The editor closes as soon as any response arrives, including a blank
                        // one.
                        ll_nickname.setVisibility(View.GONE);
                        if (result != null && result.trim().length() > 0) {
                            SdkUtil.LogInfo("URLNICKNAMESET", result);
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.getInt("status");
                                String message = jsonObject.optString("message");
                                // The label changes only on status 1, but the server message is
                                // toasted for every parsed response, and it is an empty toast when
                                // message is absent.
                                if(status == 1){
                                    tv_nickname.setText(nickname);
                                }
                                Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            }
        });
    }
}
