/*
 * Collects a real name and ID card number for the signed-in user and submits them. initView shows
 * the close button, hides back, and wires close and submit to onClick. Submitting checks both
 * fields and posts a signed request carrying the session on GWSDK.threadPoolExecutor. On status 1
 * the screen closes, and the server message is toasted either way.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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

class IdCardActivity implements Activity_Interface, View.OnClickListener {

    private Activity activity;
    private ImageView iv_close;
    private int iv_close_id;
    private EditText et_name;
    private EditText et_idcard;
    private int btn_ok_id;

    @Override
    public String getContentViewId() {
        return "idcard_activity";
    }

    @Override
    public void onCreate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void initView() {
        iv_close_id = ResUtil.view(activity, "iv_close");
        int et_name_id = ResUtil.view(activity, "et_name");
        int et_card_id = ResUtil.view(activity, "et_card");
        btn_ok_id = ResUtil.view(activity, "btn_ok");

        iv_close = activity.findViewById(iv_close_id);
        et_name = activity.findViewById(et_name_id);
        et_idcard = activity.findViewById(et_card_id);

        iv_close.setVisibility(View.VISIBLE);
        // Back is hidden, leaving the close icon, which finishes the activity directly instead of
        // routing through MainLoginActivity.
        activity.findViewById(ResUtil.view(activity, "iv_back")).setVisibility(View.GONE);


        iv_close.setOnClickListener(this);
        activity.findViewById(btn_ok_id).setOnClickListener(this);
    }

    @Override
    public void initData() {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == iv_close_id) {
            activity.finish();
        } else if (id == btn_ok_id) {
            // Both fields are trimmed, and the name is checked first, so when both are empty only
            // the real-name prompt appears.
            final String idcard = et_idcard.getText().toString().trim();
            final String realName = et_name.getText().toString().trim();
            if (realName.isEmpty()) {
                Toast.makeText(activity, ResUtil.string(activity, "enterRealName"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (idcard.isEmpty()) {
                Toast.makeText(activity, ResUtil.string(activity, "PleaseEnterIDnumber"), Toast.LENGTH_SHORT).show();
                return;
            }

            // The session entry ties the submission to the signed-in user in SDKGlobal.userInfo.
            final TreeMap<String, String> data = new TreeMap<>();
            data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
            data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
            data.put("real_name", realName);
            data.put("idcard", idcard);
            data.put("time", String.valueOf(System.currentTimeMillis() / 1000L));
            // sign covers only the entries put before it, so it must stay the last entry.
            data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
            ProgressDialog.loadDialog(activity, "");
            GWSDK.threadPoolExecutor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            final String result = SdkUtil.sendPost(SDKGlobal.URLREALNAME, data,1);
                            // The dialog stays until the post has returned; dismiss hands itself
                            // to the UI thread.
                            ProgressDialog.removeDialog();
                            SdkUtil.LogInfo("URLRBIND:", result);
                            // A null reply, or one lacking "status" or "data", is dropped with no
                            // UI callback and no message.
                            if (result != null) {
                                if (result.contains("status") && result.contains("data")) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            JSONObject jo = null;
                                            try {
                                                jo = new JSONObject(result);
                                                String message = jo.optString("message");
                                                int status = jo.optInt("status");
                                                // Status 1 finishes the screen, and the server
                                                // message is toasted in both cases.
                                                if (status == 1) {
                                                    activity.finish();
                                                }
                                                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(activity, "实名认证失败", Toast.LENGTH_SHORT).show();
                                            }

                                        }
                                    });
                                }
                            }
                        }
                    }
            );

        }
    }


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
