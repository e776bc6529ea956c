/*
 * Hosts the SDK's local web pages in a full-screen SdkWebView and closes itself when the page
 * asks. The intent extra url picks the route: pay, login or centre, each under
 * files/h5sdk/index.html. Page events reach the callback as message ids through the handler given
 * to the web view, and a broadcast with action SDKGlobal.RmSDKActivityBroadcast also finishes the
 * Activity. While open it sets SDKGlobal.isActivity, plus SDKGlobal.loginBecomeActivity for the
 * login route, and onDestroy clears both.
 */
package com.mivivan.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mivivan.sdk.Util.SdkUtil;

public class SDKActivity extends Activity {
    private SdkWebView sdkWebView = null;
    private LinearLayout webViewContent;
    private ProgressBar progressBar;
    /**
     * Static handler, recreated in each onCreate and nulled in onDestroy.
     */
    private static Handler mHandler;
    private BroadcastReceiver broadRecieve;
    private IntentFilter intentFilter;
    private LinearLayout payCloseLayout;
    private ImageButton payCloseImageBtn;
    private StringBuffer mH5SDKUrl;
    /**
     * Login success notifies GWSDK and then finishes. Login failure, pay success and close-centre
     * just finish. Logout only notifies GWSDK and keeps the screen open. Load start and load
     * finish toggle the spinner, and the pay-button ids add or remove the close button. Unknown
     * ids are ignored, and returning false lets the Handler's own handleMessage run as well.
     */
    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case GWSDK.LOGIN_SUCCESS: // login success
                    SdkUtil.LogInfo("LOGIN_SUCCESS");
                    GWSDK.getInstance().sdkLoginSuccess();
                    finish();
                    break;
                case GWSDK.LOGIN_FAIL: // login fail
                    SdkUtil.LogInfo("LOGIN_FAIL");
                    finish();
                    break;
                case SDKGlobal.LoadFinsh: // hide progress
                    if(progressBar != null)
                        progressBar.setVisibility(View.GONE);
                    break;
                case SDKGlobal.LoadStart: // show progress
                    if(progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                    break;
                case GWSDK.PAY_SUCCESS: // pay success
                    SdkUtil.LogInfo("PAY_SUCCESS");
                    finish();
                    break;
                case GWSDK.CLOSE_CENTER: // close user centre
                    finish();
                    break;
                case GWSDK.LOGOUT_SUCCESS: // logout success
                    GWSDK.getInstance().sdkLogoutSuccess();
                    SdkUtil.LogInfo("LOGOUT_SUCCESS");
                    break;
                case GWSDK.PAT_BACK_BTN: // show pay back button
                    payBackBtn();
                    break;
                case GWSDK.CLOSE_PAY_BACK_BTN: // remove pay back button
                    closePayBackBtn();
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No orientation is requested on API level 26. On other levels the meta-data value
        // gameOrientation, compared case-insensitively, fixes landscape or portrait, and any other
        // or missing value leaves orientation unchanged.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O){
            // 从配置文件读
            String gameOrientation = (String) SdkUtil.readMetaDataFromApplication(this, "gameOrientation");
            if (gameOrientation != null && "landscape".equals(gameOrientation.toLowerCase())) { // 横屏
                super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (gameOrientation != null && "portrait".equals(gameOrientation.toLowerCase())) { // 竖屏
                super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        // The handler must exist before the web view receives it further down.
        mHandler = new Handler(callback);
        // Layout and view ids are looked up by name, so the host app must provide layout
        // activity_sdk with views gw_webViewContent and gw_loading.
        int layoutId = this.getResources().getIdentifier("activity_sdk", "layout", this.getPackageName());
        this.setContentView(layoutId);
        intentFilter = new IntentFilter(SDKGlobal.RmSDKActivityBroadcast);

        broadRecieve = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // 在收到广播后，finish掉自己
                SdkUtil.LogInfo("GWSDK", "BroadcastReceiver");
                finish();
            }
        };
        // Registered here and unregistered in onDestroy. Receiving the broadcast only finishes
        // this Activity.
        registerReceiver(broadRecieve, intentFilter);

        SDKGlobal.isActivity = true;
        int webViewContentId = this.getResources().getIdentifier("gw_webViewContent", "id", this.getPackageName());
        webViewContent = findViewById(webViewContentId);
        sdkWebView = new SdkWebView(this);
        sdkWebView.setBackgroundColor(Color.TRANSPARENT);
        sdkWebView.setAlpha(1.0f);
        webViewContent.addView(sdkWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        int loadingId = this.getResources().getIdentifier("gw_loading", "id", this.getPackageName());
        progressBar = (ProgressBar) findViewById(loadingId);

        sdkWebView.setHandler(mHandler);
        Intent intent = getIntent();
        mH5SDKUrl = new StringBuffer();
        // With url=pay, the page is the app's files directory plus /h5sdk/index.html#/pay. If the
        // extra is not pay, login or centre, mH5SDKUrl stays empty and an empty URL is loaded.
        if ("pay".equals(intent.getStringExtra("url"))) {
            mH5SDKUrl.append("file://").append(getFilesDir().toString()).append("/h5sdk/index.html#/pay");

        } else if ("login".equals(intent.getStringExtra("url"))) {
            SDKGlobal.loginBecomeActivity = true;
            mH5SDKUrl.append("file://").append(getFilesDir().toString()).append("/h5sdk/index.html");
        } else if ("centre".equals(intent.getStringExtra("url"))) {
            mH5SDKUrl.append("file://").append(getFilesDir().toString()).append("/h5sdk/index.html#/user_center");

        }
        SdkUtil.LogInfo("loadUrl:", mH5SDKUrl.toString());
        sdkWebView.loadUrl(mH5SDKUrl.toString());

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The back key is swallowed, so the page's own actions or the broadcast are the only ways
        // to close the screen.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            return true;
        } else {
            return super.onKeyDown(keyCode, keyEvent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkUtil.LogInfo("onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only forwards to super; all setup happens in the single-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SdkUtil.LogInfo("SDKActivity onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // The web view is detached from its parent before it is stopped and destroyed, and the
        // field is nulled so nothing reuses it.
        if (null != sdkWebView) {
            ViewParent parent = sdkWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(sdkWebView);
            }
            sdkWebView.stopLoading();
            sdkWebView.getSettings().setJavaScriptEnabled(false);
            sdkWebView.clearHistory();
            sdkWebView.clearView();
            sdkWebView.removeAllViews();
            sdkWebView.destroy();

            sdkWebView = null;
        }
        callback = null;
        webViewContent.removeAllViews();
        progressBar = null;
        webViewContent = null;
        // Pending messages are removed so the callback cannot run after teardown.
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        mH5SDKUrl = null;
        // The receiver from onCreate is released and the shared flags are reset before
        // super.onDestroy.
        unregisterReceiver(broadRecieve);
        SDKGlobal.isActivity = false;
        SDKGlobal.loginBecomeActivity = false;
        super.onDestroy();
    }

    /**
     * Each call adds a new transparent button to gw_zfCloseLayout, and clicking it reloads the pay
     * route in the same web view. closePayBackBtn removes only the button held in
     * payCloseImageBtn.
     */
    private void payBackBtn(){
        int layoutId = this.getResources().getIdentifier("gw_zfCloseLayout", "id", this.getPackageName());
        payCloseLayout = findViewById(layoutId);
        payCloseImageBtn = new ImageButton(this);
        payCloseImageBtn.getBackground().setAlpha(0);

        int drawableId = this.getResources().getIdentifier("gw_zfclose", "drawable", this.getPackageName());
        payCloseImageBtn.setImageResource(drawableId);

        payCloseImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mH5SDKUrl = new StringBuffer();
                mH5SDKUrl.append("file://").append(getFilesDir().toString()).append("/h5sdk/index.html#/pay");
                sdkWebView.loadUrl(mH5SDKUrl.toString());
            }
        });

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        payCloseLayout.addView(payCloseImageBtn,lp);
    }

    /**
     * Does nothing if payBackBtn has never run.
     */
    private void closePayBackBtn(){
        if(null == payCloseLayout)
            return;
        payCloseLayout.removeView(payCloseImageBtn);
        payCloseImageBtn = null;
    }
}
