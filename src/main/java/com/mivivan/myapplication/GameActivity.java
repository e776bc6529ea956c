/*
 * Hosts the game. On create it takes the SdkWrap singleton and passes itself both as the context
 * and as the ISDKWrapListener for init. It then forwards lifecycle, activity-result, permission,
 * saved-state and configuration callbacks to the wrapper. Login starts only after an init result
 * of 16, and again on an account switch; other results are only logged. The back key is consumed
 * and routed to the wrapper's exit.
 */
package com.mivivan.myapplication;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.mivivan.myapplication.Util.GWLogUtil;

/**
 * 游戏启动页：创建 SdkWrap，转发生命周期，初始化成功后登录
 */
public class GameActivity extends Activity implements ISDKWrapListener {
    private SdkWrap mSdkWrap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        mSdkWrap = SdkWrap.getInstance();
        // The wrapper sees the activity through onCreate before init starts, matching the order in
        // which the system would deliver it.
        mSdkWrap.onCreate(this);
        mSdkWrap.init(this, this);
    }

    @Override
    public void onInitResult(int code, String data) {
        GWLogUtil.e("onInitResult " + code);
        // 16 is the init success code; 17, the failure code, is only logged. runOnUiThread makes
        // login run on the main thread whatever thread delivered this result.
        if (code == 16) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSdkWrap.login();
                }
            });
        }
    }

    @Override
    public void onLoginResult(int code, String data) {
        GWLogUtil.e("onLoginResult " + code + " " + data);
    }

    @Override
    public void onSwitchAccount() {
        GWLogUtil.e("onSwitchAccount");
        // Unlike the init path, this login runs directly on whichever thread delivered
        // onSwitchAccount.
        mSdkWrap.login();
    }

    @Override
    public void commonCallback(String js) {
        GWLogUtil.e("commonCallback " + js);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSdkWrap.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mSdkWrap.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSdkWrap.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mSdkWrap.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSdkWrap.onStop();
    }

    @Override
    protected void onDestroy() {
        // Here the wrapper is torn down before super.onDestroy, the reverse of the other
        // callbacks, which call super first.
        mSdkWrap.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mSdkWrap.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mSdkWrap.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSdkWrap.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mSdkWrap.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mSdkWrap.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mSdkWrap.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true keeps the back press from reaching super, so the activity is not finished
        // by default; the wrapper's onExit decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mSdkWrap.onExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
