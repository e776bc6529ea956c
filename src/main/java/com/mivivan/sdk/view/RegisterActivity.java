/*
 * Runs the quick-register page inside MainLoginActivity. initData asks the server for a generated
 * account and password and fills them into the two fields, which the user may edit. The user can
 * also toggle password visibility and tick the privacy-policy box. register checks the fields and
 * the box, posts a signed request on GWSDK's thread pool, and on success opens the success page
 * with the credentials and the raw response. Other taps open the login, phone or email register
 * page, or the main page, each in a new host while this one finishes. ischeck and isopen hold the
 * page state shared by the click handler and register.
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
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.UiUtils;
import com.mivivan.sdk.interfaceListener.Activity_Interface;
import com.mivivan.sdk.view.dialog.PrivacyPolicyDialog;
import com.mivivan.sdklib.R;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 快速注册
 */
public class RegisterActivity implements Activity_Interface, View.OnClickListener {
    /**
     * Host activity from onCreate; every other method needs it.
     */
    private Activity activity;
    private ImageView iv_check;
    private int iv_back_id;
    private int btn_register_id;
    private int tv_login_id;
    private int tv_phone_register_id;
    private int lv_privacy_policy_id;
    private int iv_check_id;
    private int iv_eye_id;
    private ImageView iv_eye;
    private int privacy_policy_id;
    /**
     * Drawable id of the tick. setImageResource(0) clears it, so the box shows empty.
     */
    private int bg_gou;
    /**
     * True when the user counts as having accepted the privacy policy; register refuses to send
     * while it is false.
     */
    private boolean ischeck = false;
    /**
     * Eye toggle state. Each tap on the eye flips it and swaps the password input type.
     */
    private boolean isopen = true;
    private EditText et_account;
    private EditText et_pwd;
    /**
     * Drawable ids for the two eye icons, looked up in initView.
     */
    private int sdk_eye1;
    private int sdk_eye2;


    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        // Resets both flags whenever the host hands over an activity; initView may change ischeck
        // again.
        this.ischeck = false;
        this.isopen = true;
    }

    private LinearLayout lv_privacy_policy;

    @Override
    public void initView() {
        iv_back_id = ResUtil.view(activity, "iv_back");
        int input_account_id = ResUtil.view(activity, "et_account");
        int input_pwd_id = ResUtil.view(activity, "et_pwd");
        btn_register_id = ResUtil.view(activity, "btn_register");
        tv_login_id = ResUtil.view(activity, "tv_login");
        tv_phone_register_id = ResUtil.view(activity, "tv_phone_register");
        lv_privacy_policy_id = ResUtil.view(activity, "lv_privacy_policy");
        iv_check_id = ResUtil.view(activity, "iv_check");
        iv_eye_id = ResUtil.view(activity, "iv_eye");
        privacy_policy_id = ResUtil.view(activity, "tv_privacy_policy");
        bg_gou = ResUtil.drawable(activity, "sdk_gou");
        sdk_eye1 = ResUtil.drawable(activity, "sdk_eye1");
        sdk_eye2 = ResUtil.drawable(activity, "sdk_eye2");
        lv_privacy_policy = activity.findViewById(lv_privacy_policy_id);
        // When the policy panel is hidden, consent is assumed, and the IS_CHECK_PRIVACY_POLICY
        // branch below keeps it so, as the hidden box cannot be ticked.
        if (SDKGlobal.IS_OPEN_PRIVACY_POLICY) {
            lv_privacy_policy.setVisibility(View.VISIBLE);
        } else {
            lv_privacy_policy.setVisibility(View.INVISIBLE);
            ischeck = true;
        }
        iv_check = activity.findViewById(iv_check_id);
        et_account = activity.findViewById(input_account_id);
        et_pwd = activity.findViewById(input_pwd_id);
        iv_eye = activity.findViewById(iv_eye_id);
        activity.findViewById(iv_back_id).setOnClickListener(this);
        activity.findViewById(btn_register_id).setOnClickListener(this);
        TextView tv_phone_register = activity.findViewById(tv_phone_register_id);
        tv_phone_register.setOnClickListener(this);
        // Pre-ticks the box or leaves it empty; an empty box means no consent only while the panel
        // is shown.
        if (SDKGlobal.IS_CHECK_PRIVACY_POLICY) {
            iv_check.setImageResource(bg_gou);
            ischeck = true;
        } else {
            iv_check.setImageResource(0);
            ischeck = !SDKGlobal.IS_OPEN_PRIVACY_POLICY;
        }
        iv_check.setOnClickListener(this);
        iv_eye.setOnClickListener(this);
        activity.findViewById(tv_login_id).setOnClickListener(this);
        activity.findViewById(privacy_policy_id).setOnClickListener(this);
        // In email mode the same link reads as email registration, and onClick sends it to the
        // email page.
        if (SDKGlobal.register_mode.equals("2")) {
            tv_phone_register.setText(activity.getString(R.string.emailRegist));
        }
    }

    @Override
    public void initData() {
        // The dialog is shown before the request and removed as soon as sendPost returns, whatever
        // the outcome.
        ProgressDialog.loadDialog(activity, "");
        // A sorted map, signed by generateMd5 with the app key before sign itself is added; time
        // is in seconds.
        TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = SdkUtil.sendPost(SDKGlobal.URLGENERATE, data, 1);
                ProgressDialog.removeDialog();
                // The response carries a generated password, so its body is not logged
                SdkUtil.LogInfo("URLGENERATE:", result == null ? null : "response received");
                // Substring pre-check. A null or unrelated body leaves the fields empty and shows
                // no message.
                if (result != null && result.contains("status") && result.contains("data")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                int status = jsonObject.optInt("status");
                                String message = jsonObject.optString("message");
                                // On status 1 the generated account and password fill the fields;
                                // any other status shows the server message.
                                if (status == 1) {
                                    JSONObject dataObject = jsonObject.optJSONObject("data");
                                    // getString throws JSONException when account is missing. The
                                    // catch below swallows it, leaving the fields unchanged.
                                    String account = dataObject.getString("account");
                                    String pwd = dataObject.optString("password");
                                    et_account.setText(account);
                                    et_pwd.setText(pwd);
                                    Editable text = et_account.getText();
                                    // Moves the cursor to the end of the account text; after a
                                    // 10-character account, for example, the caret sits at index
                                    // 10.
                                    Selection.setSelection(text, text.length());
                                } else {
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public String getContentViewId() {
        return "register_activity";
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == iv_back_id) {
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "MainActivity");
            activity.startActivity(intent);
            activity.finish();
        } else if (id == btn_register_id) {
            register();
        } else if (id == tv_phone_register_id) {
            // register_mode "2" leads to email registration; every other value leads to phone
            // registration.
            String activityTypeEnum = "";
            Intent intent = new Intent(activity, MainLoginActivity.class);
            if (SDKGlobal.register_mode.equals("2")) {
                activityTypeEnum = "RegisterEmailActivity";
            } else {
                activityTypeEnum = "RegisterPhoneActivity";
            }
            intent.putExtra("activityTypeEnum", activityTypeEnum);
            activity.startActivity(intent);
            activity.finish();
        } else if (id == tv_login_id) {
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "AccountLoginActivity");
            activity.startActivity(intent);
            activity.finish();
        } else if (id == privacy_policy_id) {
            // Opening the policy also ticks the box and counts as consent, even though the dialog
            // is only shown.
            new PrivacyPolicyDialog(activity).show();
            iv_check.setImageResource(bg_gou);
            ischeck = true;
        } else if (id == iv_check_id) {
            // Flips consent and the tick image together so the two always match.
            if (!ischeck) {
                iv_check.setImageResource(bg_gou);
            } else {
                iv_check.setImageResource(0);
            }
            ischeck = !ischeck;
        } else if (id == iv_eye_id) {
            // With isopen true, the field switches to masked password text and shows sdk_eye2.
            // Otherwise it switches to visible password text with sdk_eye1.
            if (isopen) {
                et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                iv_eye.setBackgroundResource(sdk_eye2);
            } else {
                et_pwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                iv_eye.setBackgroundResource(sdk_eye1);
            }
            isopen = !isopen;
            // Keeps the cursor at the end of the password after the input type changes.
            Editable text = et_pwd.getText();
            Selection.setSelection(text, text.length());
        }
    }

    private void register() {
        // Both values are trimmed, so input of only spaces counts as empty and is rejected with a
        // toast.
        final String pwd = et_pwd.getText().toString().trim();
        final String account = et_account.getText().toString().trim();
        if (pwd.isEmpty() || account.isEmpty()) {
            Toast.makeText(activity, "请输入正确的账号或密码", Toast.LENGTH_SHORT).show();
            return;
        }
        // Consent is checked only after the field check, so empty fields are reported first.
        if (!ischeck) {
            UiUtils.gwShowToast(activity, ResUtil.stringValue(activity, "qgxzcxyhyszc"));
            return;
        }
        // Signed like initData's request, but with password and account added before sign is
        // computed, so changing either field changes the signature.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("password", pwd);
        data.put("account", account);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(activity, "");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String result = SdkUtil.sendPost(SDKGlobal.URLREGISTER, data, 1);
                ProgressDialog.removeDialog();
                SdkUtil.LogInfo("URLREGISTER:", result);
                if (result != null && result.contains("status") && result.contains("data")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject dataObject = jsonObject.optJSONObject("data");
                                String message = jsonObject.optString("message");
                                // Status 1 means success. Any other status shows the server
                                // message and keeps the page open.
                                final int status = jsonObject.optInt("status");
                                if (status == 1) {//注册成功
                                    // optString gives an empty string when real_name is absent.
                                    String real_name = dataObject.optString("real_name");
                                    Intent intent = new Intent(activity, MainLoginActivity.class);
                                    intent.putExtra("activityTypeEnum", "RegisterSuccessActivity");
                                    intent.putExtra("account", account);
                                    intent.putExtra("pwd", pwd);
                                    intent.putExtra("real_name", real_name);
                                    // The whole raw response is passed on, so the success page can
                                    // read more of it than the extracted fields.
                                    intent.putExtra("data", result);
                                    activity.startActivity(intent);
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Reports every key as not handled to the host.
        return false;
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void finish() {

    }
}
