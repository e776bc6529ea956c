/*
 * Callbacks a screen delegate implements: take its host Activity, name its layout, build views,
 * load data, handle keys, tear down.
 */
package com.mivivan.sdk.interfaceListener;

import android.app.Activity;
import android.view.KeyEvent;

public interface Activity_Interface {

    public void onCreate(Activity activity);

    public void onDestroy();

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public String getContentViewId();

    public void initView();

    public void initData();

    void finish();
}
