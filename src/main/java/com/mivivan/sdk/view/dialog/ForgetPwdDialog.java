/*
 * Walks a user through password recovery inside one full-screen dialog by swapping pages in and
 * out of the ll_content container: account plus captcha, choice of bound phone or email, code
 * entry, new password, then success. Each step builds a TreeMap of request fields, adds an MD5
 * "sign" computed with the app key, posts it on the shared thread pool and handles the JSON reply
 * back on the UI thread. Steps hand data to each other through fields, so they must run in order:
 * the captcha reply sets code_id, checkImgCode sets account, user_id and mobile, codecheck sets
 * send_code, and btn_new_pwd sends them all. One onClick dispatches every button by comparing view
 * ids.
 */
package com.mivivan.sdk.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is the click listener for the widgets of every page, so all navigation between
 * steps goes through onClick.
 */
public class ForgetPwdDialog extends Dialog implements View.OnClickListener {
    private Context context;
    /**
     * These ids are looked up by resource name through ResUtil rather than compile-time constants
     * and are kept in fields because onClick compares view.getId() against them.
     */
    private int iv_close_id, iv_code_id, btn_ok_id, btn_next_id, btn_new_ok_id, btn_pwd_back_id, ll_bind_phone_id, ll_bind_email_id;
    private LinearLayout ll_content, ll_bind_phone, ll_bind_email;
    private TextView tv_title, tv_account, tv_code, tv_new_pwd, tv_no_bind, tv_bindemail, tv_sendPhone, tv_send_code, tv_new_account;
    private EditText et_account, et_code, et_send_code, et_new_pwd, et_new_pwd2;
    /**
     * The pages are inflated once and reused, so text typed into them survives moving away from
     * and back to a page while the dialog is open.
     */
    private View forget_code_dialog, forget_new_pwd_dialog, forget_send_code_dialog, forget_new_pwd_success_dialog;
    private ImageView iv_code;
    private int tv_send_code_id;
    /**
     * Shared by sendCode and startTimer as the resend countdown, and put back to 60 when a
     * countdown ends.
     */
    private int seconds = 60;
    /**
     * Each of these stays null until its step succeeds: code_id from the captcha reply, account
     * and user_id and mobile and email from the account lookup, send_code from the code step, way
     * from the route chosen.
     */
    private String code_id, user_id, mobile, send_code, account, email, way;
    private TextView tv_bindphone;
    /*******************代码资源*****************/
    private int sendOneMsgDesc,mimabuyizhi,enterNewPWDesc,yxghmDesc,enterYouLoginACDesc,
            enterYanzhengInfo,getMsgCode,mibaoPhoneDesc,youAccountDesc;

    /**
     * The theme is found by the style name "activity_dialog". The context must be an Activity,
     * because onCreate and every network callback cast it to one.
     */
    public ForgetPwdDialog(Context context) {
        this(context, ResUtil.style(context, "activity_dialog"));
        this.context = context;

    }

    ForgetPwdDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The back key will not dismiss the dialog, so only the close icon and the success page's
        // back button end it, both through cancel().
        setCancelable(false);
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This shell layout holds the close icon, the step header texts and ll_content, which
        // shows one step page at a time.
        View view = inflater.inflate(ResUtil.layout(context, "yx_forget_include"), null);
        setContentView(view);
        Window window = getWindow();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is sized to the full display of the hosting Activity in pixels, so the dialog
        // covers the screen.
        Display d = ((Activity) context).getWindowManager().getDefaultDisplay();

        params.height = d.getHeight();
        params.width = d.getWidth();
        window.setAttributes(params);
        // initView must run first, because the captcha reply writes into iv_code, which initView
        // assigns.
        initView(inflater, view);
        initCodeImg();
    }

    /**
     * Resolves every id and string resource by name, inflates the five step pages with no parent,
     * finds each widget in the page that holds it, registers this as listener, and starts on the
     * account page.
     */
    private void initView(LayoutInflater inflater, View view) {
        //代码资源
        yxghmDesc = ResUtil.string(context, "yxghmDesc");
        sendOneMsgDesc = ResUtil.string(context, "sendOneMsgDesc");
        mimabuyizhi = ResUtil.string(context, "mimabuyizhi");
        enterNewPWDesc = ResUtil.string(context, "enterNewPWDesc");
        enterYouLoginACDesc = ResUtil.string(context, "enterYouLoginACDesc");
        enterYanzhengInfo = ResUtil.string(context, "enterYanzhengInfo");
        getMsgCode = ResUtil.string(context, "getMsgCode");
        mibaoPhoneDesc = ResUtil.string(context, "mibaoPhoneDesc");
        youAccountDesc = ResUtil.string(context, "youAccountDesc");
        // Kept only as a local because it is needed just for widget lookups and the first addView;
        // its input widgets live on in fields.
        View forget_account_dialog = inflater.inflate(ResUtil.layout(context, "forget_pwd_account_dialog"), null);
        forget_code_dialog = inflater.inflate(ResUtil.layout(context, "forget_code_dialog"), null);
        forget_new_pwd_dialog = inflater.inflate(ResUtil.layout(context, "forget_new_pwd_dialog"), null);
        forget_send_code_dialog = inflater.inflate(ResUtil.layout(context, "forget_send_code_dialog"), null);
        forget_new_pwd_success_dialog = inflater.inflate(ResUtil.layout(context, "forget_new_pwd_success_dialog"), null);
        iv_close_id = ResUtil.view(context, "iv_close");
        int tv_account_id = ResUtil.view(context, "tv_account");
        int tv_code_id = ResUtil.view(context, "tv_code");
        int tv_new_pwd_id = ResUtil.view(context, "tv_new_pwd");
        iv_code_id = ResUtil.view(context, "iv_code");
        int et_account_id = ResUtil.view(context, "et_account");
        int et_code_id = ResUtil.view(context, "et_code");
        btn_ok_id = ResUtil.view(context, "btn_ok");
        ll_bind_phone_id = ResUtil.view(context, "ll_bind_phone");
        ll_bind_email_id = ResUtil.view(context, "ll_bind_email");
        int tv_bindemail_id = ResUtil.view(context, "tv_bindemail");
        int tv_no_bind_id = ResUtil.view(context, "tv_no_bind");
        int tv_sendphone_id = ResUtil.view(context, "tv_sendphone");
        tv_send_code_id = ResUtil.view(context, "tv_send_code");
        btn_next_id = ResUtil.view(context, "btn_next");
        int et_send_code_id = ResUtil.view(context, "et_send_code");
        int tv_new_account_id = ResUtil.view(context, "tv_new_account");
        int et_new_pwd_id = ResUtil.view(context, "et_new_pwd");
        int et_new_pwd2_id = ResUtil.view(context, "et_new_pwd2");
        btn_new_ok_id = ResUtil.view(context, "btn_new_ok");
        btn_pwd_back_id = ResUtil.view(context, "btn_pwd_back");

        // The header texts and container come from the shell view, while every other lookup below
        // must use the detached page that contains the widget, or findViewById finds nothing.
        ll_content = view.findViewById(ResUtil.view(context, "ll_content"));
        tv_account = view.findViewById(tv_account_id);
        tv_code = view.findViewById(tv_code_id);
        tv_new_pwd = view.findViewById(tv_new_pwd_id);
        ll_content = view.findViewById(ResUtil.view(context, "ll_content"));

        ImageView iv_close = view.findViewById(iv_close_id);
        iv_code = forget_account_dialog.findViewById(iv_code_id);
        et_account = forget_account_dialog.findViewById(et_account_id);
        et_code = forget_account_dialog.findViewById(et_code_id);
        tv_sendPhone = forget_send_code_dialog.findViewById(tv_sendphone_id);
        tv_send_code = forget_send_code_dialog.findViewById(tv_send_code_id);
        Button btn_next = forget_send_code_dialog.findViewById(btn_next_id);
        et_send_code = forget_send_code_dialog.findViewById(et_send_code_id);

        tv_new_account = forget_new_pwd_dialog.findViewById(tv_new_account_id);
        et_new_pwd = forget_new_pwd_dialog.findViewById(et_new_pwd_id);
        et_new_pwd2 = forget_new_pwd_dialog.findViewById(et_new_pwd2_id);
        Button btn_new_ok = forget_new_pwd_dialog.findViewById(btn_new_ok_id);

        tv_bindphone = forget_code_dialog.findViewById(ResUtil.view(context, "tv_bindphone"));

        tv_bindemail = forget_code_dialog.findViewById(tv_bindemail_id);
        ll_bind_phone = forget_code_dialog.findViewById(ll_bind_phone_id);
        ll_bind_email = forget_code_dialog.findViewById(ll_bind_email_id);
        tv_no_bind = forget_code_dialog.findViewById(tv_no_bind_id);
        iv_close.setOnClickListener(this);
        iv_code.setOnClickListener(this);
        // The OK and back buttons get listeners without being kept, since onClick only needs their
        // ids.
        forget_account_dialog.findViewById(btn_ok_id).setOnClickListener(this);
        ll_bind_phone.setOnClickListener(this);
        ll_bind_email.setOnClickListener(this);
        tv_send_code.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_new_ok.setOnClickListener(this);
        forget_new_pwd_success_dialog.findViewById(btn_pwd_back_id).setOnClickListener(this);
        // A View can have only one parent, so every page switch in this class clears ll_content
        // before adding the next page; adding a page still attached elsewhere would throw.
        ll_content.removeAllViews();
        ll_content.addView(forget_account_dialog);


    }

    /**
     * Fetches a captcha image and its id. It runs when the dialog opens and again whenever the
     * image is tapped. TreeMap keeps the keys sorted, so the fields reach the signer in a fixed
     * order, and "sign" is added only after it is computed from the other fields. The time is in
     * whole seconds, e.g. 1700000000123 ms becomes "1700000000".
     */
    private void initCodeImg() {
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The post runs on the pool thread, and only the parsed result is handed to the UI thread,
        // because views may be touched only there.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLCAPTCHA, data, 1);
                SdkUtil.LogInfo("URLCAPTCHA:", result);
                // A reply that is null or lacks either word is dropped without any message, so the
                // image simply stays as it was.
                if (result != null && result.contains("status") && result.contains("data")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject outjson = new JSONObject(result);
                                String message = outjson.optString("message");
                                JSONObject object = outjson.optJSONObject("data");
                                int status = outjson.optInt("status");
                                // Status 1 means success throughout this class; any other status
                                // shows the server's message as a toast.
                                if (status == 1) {
                                    String codeStr = object.optString("data");
                                    // A refresh replaces code_id, so the code typed on the account
                                    // page has to match the most recent image.
                                    code_id = object.optString("id");
                                    if (codeStr != null) {
                                        // the captcha arrives as a data URI; decode the base64 part after the comma
                                        String baseStr = codeStr.split(",")[1];
                                        // split(",")[1] takes the text between the first and
                                        // second comma, e.g. "head,QUJD" gives "QUJD"; a string
                                        // with no comma would throw ArrayIndexOutOfBoundsException
                                        // here.
                                        byte[] buffer = Base64.decode(baseStr, Base64.DEFAULT);
                                        // decodeByteArray returns null when the bytes are not an
                                        // image, which leaves the ImageView empty.
                                        Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                        iv_code.setImageBitmap(bmp);
                                    }
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }


                            } catch (JSONException e) {
                                // Parse errors are only printed, and the page stays unchanged.
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == iv_close_id) {
            // Closing from any step discards the progress, since every step's state lives only in
            // this instance.
            cancel();
        } else if (id == iv_code_id) {
            initCodeImg();
        } else if (id == btn_ok_id) {
            // Hides the keyboard through the clicked button's window token so the toast and the
            // next page are not covered.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            checkImgCode();
        } else if (id == ll_bind_phone_id) {
            // Choosing the phone switches to the code page and at once asks the server to send an
            // SMS code to the user_id found by checkImgCode.
            ll_content.removeAllViews();
            ll_content.addView(forget_send_code_dialog);
            // The label is built from a prefix string resource, the number, and a suffix string
            // resource.
            tv_sendPhone.setText(context.getString(yxghmDesc) + mobile + context.getString(sendOneMsgDesc));
            sendCode("sms");
        } else if (id == tv_send_code_id) {
            // Resending is possible only after a countdown, because sendCode disables this text
            // while the timer runs. It asks again by the way the user chose.
            sendCode(way);
        } else if (id == btn_next_id) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            codecheck();
        } else if (id == btn_new_ok_id) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            btn_new_pwd();
        } else if (id == btn_pwd_back_id) {
            cancel();
        } else if (id == ll_bind_email_id) {
            // The email row leads to the same code page as the phone row and differs in naming
            // the email and asking for the code with way "mail".
            ll_content.removeAllViews();
            ll_content.addView(forget_send_code_dialog);
            tv_sendPhone.setText(context.getString(yxghmDesc) + email + context.getString(sendOneMsgDesc));
            sendCode("mail");
        }
    }

    /**
     * Checks the two new-password fields, then posts a reset carrying the account from the first
     * step and the code confirmed by codecheck. On success it shows the final page.
     */
    private void btn_new_pwd() {
        String pwd = et_new_pwd.getText().toString().trim();
        String pwd2 = et_new_pwd2.getText().toString().trim();
        // Either field empty stops here with a prompt. The non-short-circuit | gives the same
        // result as || because both sides are plain reads.
        if (pwd.isEmpty() | pwd2.isEmpty()) {
            Toast.makeText(context, enterNewPWDesc, Toast.LENGTH_SHORT).show();
            return;
        }
        // Compared after trimming, so "abc " and "abc" count as equal, and the trimmed value is
        // what gets sent.
        if (!pwd.equals(pwd2)) {
            Toast.makeText(context, mimabuyizhi, Toast.LENGTH_SHORT).show();
            return;
        }
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("code", send_code);
        data.put("account", account);
        data.put("password", pwd);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // Shown before posting and removed first thing in the UI callback, so it disappears even
        // when the reply is null or unparsable.
        ProgressDialog.loadDialog(context, "Loading...");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLRESET, data, 1);
                SdkUtil.LogInfo("URLRESET:", result);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressDialog.removeDialog();
                        if (result != null && result.contains("status") && result.contains("data")) {
                            try {
                                JSONObject outjson = new JSONObject(result);
                                String message = outjson.optString("message");
                                JSONObject object = outjson.optJSONObject("data");
                                int status = outjson.optInt("status");
                                if (status == 1) {
                                    ll_content.removeAllViews();
                                    // The success page's back button closes the whole dialog.
                                    ll_content.addView(forget_new_pwd_success_dialog);
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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

    /**
     * Validates the account and captcha, then looks the account up on the server. On success it
     * records user_id and mobile, shows only the recovery routes the account has, and moves to the
     * route page.
     */
    private void checkImgCode() {
        // Stored before validation, so the field holds whatever was typed, even an empty value
        // that then stops the request.
        account = et_account.getText().toString().trim();
        String code = et_code.getText().toString().trim();
        if (account.isEmpty()) {
            Toast.makeText(context, enterYouLoginACDesc, Toast.LENGTH_SHORT).show();
            return;
        }
        if (code.isEmpty()) {
            Toast.makeText(context, enterYanzhengInfo, Toast.LENGTH_SHORT).show();
            return;
        }
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        // Pairs the typed code with the id of the image it was read from, taken from the latest
        // captcha reply.
        data.put("captcha_id", code_id);
        data.put("captcha_code", code);
        data.put("account", account);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        ProgressDialog.loadDialog(context, "Loading...");
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLFIND, data, 1);
                SdkUtil.LogInfo("URLIND:", result);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialog.removeDialog();
                        if (result != null && result.contains("status") && result.contains("data")) {
                            try {
                                JSONObject outjson = new JSONObject(result);
                                String message = outjson.optString("message");
                                JSONObject object = outjson.optJSONObject("data");
                                int status = outjson.optInt("status");
                                if (status == 1) {
                                    // optString returns an empty string for a missing key, so
                                    // mobile and email are never null and the equals("") tests
                                    // below are safe.
                                    user_id = object.optString("user_id");
                                    mobile = object.optString("mobile");
                                    email = object.optString("email");
                                    // The phone row appears only when a number is bound.
                                    // tv_no_bind appears when neither a number nor an email is
                                    // bound, so the user sees there is no way forward.
                                    if (!mobile.equals("")) {
                                        ll_bind_phone.setVisibility(View.VISIBLE);
                                        tv_bindphone.setText(context.getString(mibaoPhoneDesc) + mobile);
                                    } else {
                                        ll_bind_phone.setVisibility(View.GONE);
                                    }
                                    if (!email.equals("")) {
                                        ll_bind_email.setVisibility(View.VISIBLE);
                                        tv_bindemail.setText("密保邮箱 " + email);
                                    }
                                    if (mobile.equals("") && email.equals("")) {
                                        tv_no_bind.setVisibility(View.VISIBLE);
                                    }
                                    // The header texts show progress: the finished step is dimmed
                                    // to #04554d and the current one turns white.
                                    tv_account.setTextColor(Color.parseColor("#04554d"));
                                    tv_code.setTextColor(Color.WHITE);
                                    ll_content.removeAllViews();
                                    ll_content.addView(forget_code_dialog);
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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

    /**
     * Sends the code the user received, with the user_id from checkImgCode, and moves to the
     * new-password page if the server accepts it.
     */
    private void codecheck() {
        // Saved in a field because btn_new_pwd sends the same code again with the reset request.
        send_code = et_send_code.getText().toString().trim();
        if (send_code.isEmpty()) {
            Toast.makeText(context, enterYanzhengInfo, Toast.LENGTH_SHORT).show();
            return;
        }
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("user_id", user_id);
        data.put("code", send_code);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLCODECHECK, data, 1);
                SdkUtil.LogInfo("URLCODECHECK:", result);
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        ProgressDialog.removeDialog();
                        if (result != null && result.contains("status") && result.contains("data")) {
                            try {
                                JSONObject outjson = new JSONObject(result);
                                String message = outjson.optString("message");
                                int status = outjson.optInt("status");
                                if (status == 1) {
                                    ll_content.removeAllViews();
                                    // Moves the header highlight from the code step to the
                                    // new-password step.
                                    tv_code.setTextColor(Color.parseColor("#04554d"));
                                    tv_new_pwd.setTextColor(Color.WHITE);
                                    ll_content.addView(forget_new_pwd_dialog);
                                    // Shows the account taken in the first step, so the user can
                                    // see whose password is being changed.
                                    tv_new_account.setText(context.getString(youAccountDesc) + account);
                                } else {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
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

    /**
     * Asks the server to send a password_reset code to user_id by the given way, "sms" or "mail".
     * It also sends the SESSION value from SDKGlobal.userInfo. On success it starts the resend
     * countdown.
     */
    private void sendCode(String way) {
        this.way = way;
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("way", way);
        data.put("target", user_id);
        data.put("scene", "password_reset");
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String result = SdkUtil.sendPost(SDKGlobal.URLCODE, data, 1);
                SdkUtil.LogInfo("URLREGISTER:", result);
                // Replies that are null or lack the expected words are dropped without a message,
                // and the send button stays usable.
                if (result != null && result.contains("status") && result.contains("data")) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                JSONObject outjson = new JSONObject(result);
                                String message = outjson.optString("message");
                                // The server message is shown whether sending worked or not.
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                int status = outjson.optInt("status");
                                if (status == 1) {
                                    // With seconds at 60 the button reads "60s" and is disabled
                                    // until the countdown finishes.
                                    tv_send_code.setEnabled(false);
                                    tv_send_code.setText(seconds + "s");
                                    startTimer();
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

    // counts the resend cooldown down one second per tick, then re-enables the button
    private synchronized void startTimer() {
        // Each tick is a one-shot one-second task that schedules the next tick, rather than one
        // repeating timer. The decrement and the label change run on the UI thread, so seconds is
        // changed only there. Trace: 60 becomes 59 and the label reads "59s"; after the tick that
        // takes 1 to 0, the button is enabled again, shows getMsgCode and seconds goes back to 60,
        // about 60 seconds in all.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        seconds--;
                        if (seconds > 0) {
                            tv_send_code.setText(seconds + "s");
                            startTimer();
                        } else {
                            tv_send_code.setEnabled(true);
                            // getMsgCode is a string resource id, so the setText(int) overload
                            // shows the resource text rather than the number.
                            tv_send_code.setText(getMsgCode);
                            seconds = 60;
                        }
                    }
                });
            }
        }, 1000);
    }
}
