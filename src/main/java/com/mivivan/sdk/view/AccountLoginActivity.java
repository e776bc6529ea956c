/*
 * Drives an account-and-password login screen for a host Activity through the Activity_Interface
 * callbacks. onCreate stores the Activity, initView resolves view ids by resource name and routes
 * every clickable view to onClick, and initData prefills the fields and fetches a notice text.
 * onClick compares the clicked id with the stored ids and opens a forgot-password dialog, toggles
 * password visibility, shows saved accounts in a popup, logs in, or returns to MainLoginActivity.
 * login posts signed form fields on GWSDK's thread pool; on status 1, loginResult fills
 * SDKGlobal.userInfo, and upLoadUserDevice then reads the session from it.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.Listener.DeleterListener;
import com.mivivan.sdk.SDKGlobal;
import com.mivivan.sdk.Util.LocalDataStore;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.prefs.LoginDataConfig;
import com.mivivan.sdk.common.UserItem;
import com.mivivan.sdk.interfaceListener.Activity_Interface;
import com.mivivan.sdk.view.adapter.SelectUserItemAdapter;
import com.mivivan.sdk.view.dialog.ForgetPwdDialog;

import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号登录页面
 */
class AccountLoginActivity implements Activity_Interface, View.OnClickListener {

    private EditText et_pwd;
    private EditText et_account;
    private TextView tv_fouce;
    /**
     * View ids resolved by name in initView. onClick matches v.getId() against them, so they hold
     * 0 until initView has run.
     */
    private int iv_back_id;
    private int tv_forget_id;
    private int btn_login_id;
    private int btn_register_id;
    private int btn_login2_id;
    private int iv_more_id;
    private int ll_more_id;
    private int iv_eye_id;
    /**
     * Drawable ids for the eye icon, swapped by the visibility toggle in onClick.
     */
    private int sdk_eye1;
    private int sdk_eye2;
    private ImageView iv_eye;
    /**
     * True means the next tap on the eye hides the password. onCreate resets it to true.
     */
    private boolean isopen = true;
    /**
     * Holds the most recent account popup. Item clicks and deletions dismiss this instance.
     */
    private PopupWindow popupWindow;
    private Activity activity;

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
        isopen = true;
    }

    @Override
    public void initView() {
        // Each id is looked up by its resource name through ResUtil, then passed to findViewById
        // below.
        int et_pwd_id = ResUtil.view(activity, "et_pwd");
        int tv_fouce_id = ResUtil.view(activity, "tv_fouce");
        int et_account_id = ResUtil.view(activity, "et_account");
        int ll_two_btn_id = ResUtil.view(activity, "ll_two_btn");

        sdk_eye1 = ResUtil.drawable(activity, "sdk_eye1");
        sdk_eye2 = ResUtil.drawable(activity, "sdk_eye2");
        iv_eye_id = ResUtil.view(activity, "iv_eye");
        iv_more_id = ResUtil.view(activity, "iv_more");
        btn_login_id = ResUtil.view(activity, "btn_login");
        tv_forget_id = ResUtil.view(activity, "tv_forget");
        btn_login2_id = ResUtil.view(activity, "btn_login2");
        btn_register_id = ResUtil.view(activity, "btn_register");
        iv_back_id = ResUtil.view(activity, "iv_back");
        ll_more_id=ResUtil.view(activity,"ll_more");

        // Only these three views and iv_eye are kept as fields, because initData, login and the
        // popup callbacks read or write them later.
        et_pwd = activity.findViewById(et_pwd_id);
        et_account = activity.findViewById(et_account_id);
        tv_fouce = activity.findViewById(tv_fouce_id);

        iv_eye = activity.findViewById(iv_eye_id);
        TextView tv_forget_pwd = activity.findViewById(tv_forget_id);
        ImageView iv_more = activity.findViewById(iv_more_id);
        LinearLayout ll_two_btns = activity.findViewById(ll_two_btn_id);
        Button btn_login2 = activity.findViewById(btn_login2_id);
        Button btn_login = activity.findViewById(btn_login_id);
        Button btn_register = activity.findViewById(btn_register_id);



        tv_forget_pwd.setOnClickListener(this);
        iv_eye.setOnClickListener(this);
        iv_more.setOnClickListener(this);

        btn_login.setOnClickListener(this);
        btn_login2.setOnClickListener(this);
        btn_register.setOnClickListener(this);
        // The back icon and the "more" row are wired by id. The same ids are matched in onClick.
        activity.findViewById(iv_back_id).setOnClickListener(this);
        activity.findViewById(ll_more_id).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // The notice request starts first and runs on a worker thread, so prefilling below does
        // not wait for it.
        foucemsg();
        // The last successful login is stored as JSON. If it is null or empty, the first locally
        // saved user is used instead. For example, a stored {"account":"a","pwd":"b"} fills "a"
        // and "b". optString gives "" for a missing key, which blanks that field. On a
        // JSONException both fields keep their layout values.
        String loginAccount=LoginDataConfig.getloginAccount(activity);
        if (loginAccount==null||loginAccount.equals("")){
            List<UserItem> userItemList = LocalDataStore.getAllLocalUsers(activity);
            if (userItemList != null && userItemList.size() > 0) {
                et_account.setText(userItemList.get(0).username);
                et_pwd.setText(userItemList.get(0).pwd);
            }
        }else {
            try {
                JSONObject jsonObject = new JSONObject(loginAccount);
                String account = jsonObject.optString("account");
                String password = jsonObject.optString("pwd");
                et_account.setText(account);
                et_pwd.setText(password);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 获取游戏通知
     */
    private void foucemsg() {
        // TreeMap keeps the keys sorted. The sign is computed over the map before "sign" itself is
        // added, so it covers only app_id and time.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put("app_id", SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        // Current Unix time in whole seconds, e.g. 1700000000123 ms becomes "1700000000".
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocking network call, which is why it runs inside the pool task rather than on
                // the UI thread.
                String responseInfo = SdkUtil.sendPost(SDKGlobal.URLNOTICE, data, 3);
                SdkUtil.LogInfo("NOTICE:", responseInfo);

                // A cheap substring test before parsing. getInt still throws if status is missing
                // or not a number, and that exception is caught below.
                if (responseInfo != null && responseInfo.contains("status") && responseInfo.contains("data")) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseInfo);
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            JSONObject data = jsonObject.optJSONObject("data");
                            if (data != null) {
                                final String messages = data.optString("messages");
                                // The TextView may only be updated on the UI thread, so the
                                // message is posted back to it.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        tv_fouce.setText(messages);
                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /**
     * 本地账号选择
     */

    private void SelectUserAccount() {
        // Saved users are reread every time the row is tapped. With a null or empty list no popup
        // appears.
        final List<UserItem> userItemList = LocalDataStore.getAllLocalUsers(activity);

        if (userItemList != null && userItemList.size() > 0) {

            ListView lv_account = new ListView(activity);

            lv_account.setBackgroundColor(Color.parseColor("#fafafa"));
            lv_account.setDivider(new ColorDrawable(Color.parseColor("#dcdcdc")));
            lv_account.setDividerHeight(1);

            // Deleting a row removes the user from this list and from local storage. If it is the
            // account shown in the field, both fields and the stored last login are also cleared,
            // so initData will not prefill it again. The popup is then dismissed.
            SelectUserItemAdapter adapter = new SelectUserItemAdapter(activity, ResUtil.layout(activity, "yx_select_item"), userItemList, new DeleterListener() {
                @Override
                public void delete(UserItem userItem) {
                    userItemList.remove(userItem);
                    LocalDataStore.removeLocalUser(activity, userItem.username);
                    if (userItem.username.equals(et_account.getText().toString())){
                        et_account.setText("");
                        et_pwd.setText("");
                        LoginDataConfig.clean(activity);
                        LoginDataConfig.getloginAccount(activity);
                    }

                    popupWindow.dismiss();
                }
            });
            lv_account.setAdapter(adapter);

            // The popup is as wide as the rL_account view and takes focus (last argument true), so
            // key presses go to it while it is open.
            popupWindow = new PopupWindow(lv_account, activity.findViewById(ResUtil.view(activity, "rL_account")).getWidth(),
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A non-null background drawable is what lets outside touches and the back key dismiss
            // the window on older Android versions.
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(activity.findViewById(ResUtil.view(activity, "tv_divider")));

            lv_account.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Copies the username and password at the tapped position from userItemList
                    // and puts the cursor at the end of the account text.
                    et_account.setText(userItemList.get(position).username);
                    et_account.setSelection(et_account.getText().length());
                    et_pwd.setText(userItemList.get(position).pwd);
                    popupWindow.dismiss();
                }
            });
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {

                }
            });
        }
    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {

        // Ids are compared one by one. A view whose id matches none of the stored ids does
        // nothing.
        int id = v.getId();

        if (tv_forget_id == id) {
            ForgetPwdDialog forgetPwdDialog = new ForgetPwdDialog(activity);
            forgetPwdDialog.show();
        } else if (id == iv_eye_id) {
            // Trace: isopen is true, so the first tap sets the plain password type (hidden), shows
            // sdk_eye2 and sets isopen to false. The second tap sets the visible-password type,
            // shows sdk_eye1 and sets isopen back to true.
            if (isopen) {
                et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                iv_eye.setBackgroundResource(sdk_eye2);
            } else {
                et_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                iv_eye.setBackgroundResource(sdk_eye1);
            }
            isopen = !isopen;
            // Changing the input type can move the cursor, so it is placed back after the last
            // character.
            Editable etable = et_pwd.getText();
            Selection.setSelection(etable, etable.length());
        } else if (id==ll_more_id) {
            SelectUserAccount();
        } else if (id == btn_login_id || id == btn_login2_id) {
            login();
        } else if (id == btn_register_id) {
            // Register and back both restart MainLoginActivity. The "activityTypeEnum" extra names
            // the screen it should show, and this screen finishes.
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "RegisterActivity");
            activity.startActivity(intent);
            activity.finish();
        } else if (id == iv_back_id) {
            Intent intent = new Intent(activity, MainLoginActivity.class);
            intent.putExtra("activityTypeEnum", "MainActivity");
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * 登录接口
     */
    private void login() {
        // Both values are trimmed, so surrounding spaces are neither sent nor saved. An input of
        // only spaces counts as empty below.
        final String account = et_account.getText().toString().trim();
        final String pwd = et_pwd.getText().toString().trim();

        if (account.isEmpty()) {
            Toast.makeText(activity, ResUtil.stringValue(activity, "enterYouAC"), Toast.LENGTH_SHORT).show();
            return;
        }
        if (pwd.isEmpty()) {
            Toast.makeText(activity, ResUtil.stringValue(activity, "enterYouPW"), Toast.LENGTH_SHORT).show();
            return;
        }
        // The sign covers the app id, account, password and time. It must be computed after those
        // entries and before "sign" is put.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("account", account);
        data.put("password", pwd);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        // The loading dialog opens before the request and is removed right after the response
        // arrives, whatever the outcome.
        ProgressDialog.loadDialog(activity, "");

        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String responseInfo = SdkUtil.sendPost(SDKGlobal.URLLOGIN, data, 1);
                ProgressDialog.removeDialog();

                // The response carries the session token, so only its arrival is logged
                SdkUtil.LogInfo("URLLOGIN:", responseInfo == null ? "null" : "received");
                // If the response is null or lacks "status" or "data", the dialog is already gone
                // and no message is shown.
                if (responseInfo != null && responseInfo.contains("status") && responseInfo.contains("data")) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(responseInfo);
                                String message = jsonObject.optString("message");
                                JSONObject loginData = jsonObject.optJSONObject("data");
                                // optInt defaults to 0, so a missing status takes the else branch
                                // and toasts the server message, which may be empty.
                                final int status = jsonObject.optInt("status");
                                if (status == 1) {
                                    // loginResult must run before upLoadUserDevice, because that
                                    // method reads the session from SDKGlobal.userInfo, which
                                    // loginResult fills.
                                    loginResult(responseInfo);//回调接口

                                    String real_name = loginData.optString("real_name");
                                    upLoadUserDevice();

                                    // Saves the credentials both as the last login and in the
                                    // local user list, which feeds initData and the account popup.
                                    LoginDataConfig.setloginAccount(activity,account, pwd);
                                    LocalDataStore.addLocalUser(activity, account, pwd);

                                    // A real_name of "1" opens the IdCardActivity screen with an
                                    // empty account extra. In every success case this screen
                                    // finishes.
                                    if (real_name.equals("1")){
                                        Intent intent=new Intent(activity,MainLoginActivity.class);
                                        intent.putExtra("activityTypeEnum", "IdCardActivity");
                                        intent.putExtra("account","");
                                        intent.putExtra("real_name",real_name);
                                        activity.startActivity(intent);
                                    }
                                    activity.finish();
                                } else {
                                    Toast.makeText(activity,message,Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(activity,"登陆失败",Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Parses the response a second time and reports the outcome to the SDK listener. If no
     * listener is set, nothing is parsed or reported. A status other than 1 is only logged. A
     * parse failure, or a response missing "status" or "data", reports LOGIN_FAIL.
     */
    public void loginResult(String loginResultString) {
        if (GWSDK.getInstance().mSdkListener == null) {
            SdkUtil.LogErr("loginResult", "mSdkListener is null");
            return;
        }
        if (loginResultString != null && loginResultString.contains("status") && loginResultString.contains("data")) {
            try {
                JSONObject jsonObject = new JSONObject(loginResultString);
                int status = jsonObject.getInt("status");
                if (status != 1) {
                    SdkUtil.LogErr("loginResult", "status != 1");
                    return;
                }
                //清空对象
                SDKGlobal.userInfo.clear();

                JSONObject data = jsonObject.getJSONObject("data");
                Iterator<String> iterator = data.keys();
                //添加数据到信息对象
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getString turns non-string values into text, so numeric ids are stored as
                    // strings.
                    SDKGlobal.userInfo.put(key, data.getString(key));
                }
                // Only the key names are logged, not the values.
                SdkUtil.LogInfo("loginResult userInfo:" + SDKGlobal.userInfo.keySet().toString());
                // data.get throws if the session key is absent. That leads to LOGIN_FAIL after
                // userInfo has already been refilled and before loginStatus is set.
                SdkUtil.setSharedPreferencesData(activity, "sdkSession", (String) data.get(SDKGlobal.SESSION));
                SDKGlobal.loginStatus = true;
                GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_SUCCESS,"登陆成功");

            } catch (JSONException e) {
                e.printStackTrace();
                GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
            }
        } else {
            GWSDK.getInstance().mSdkListener.loginResult(GWSDK.LOGIN_FAIL, "登陆失败");
        }

    }


    /**
     * 记录用户设备信息
     */
    private void upLoadUserDevice() {
        // Reports device details after a successful login. It reads the session from
        // SDKGlobal.userInfo, so it depends on loginResult having run first.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("os", "Android");
        data.put("device", SdkUtil.getDeviceID());
        data.put("uuid", SdkUtil.getUuid(activity));
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // promote is added only when set, and before the sign, so the signature covers it whenever
        // it is present.
        if (SDKGlobal.promote != null) {
            data.put("promote", SDKGlobal.promote);
        }
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        // The response is ignored, and a failure here does not affect the login flow.
        GWSDK.threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(SDKGlobal.URLUserDevice, data, 3);
            }
        });
    }

    @Override
    public void finish() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is reported as not handled by this screen.
        return false;
    }


    @Override
    public String getContentViewId() {
        // Resource name of the layout that the host inflates for this screen. initView's lookups
        // depend on its view names.
        return "account_login_activity";
    }

}
