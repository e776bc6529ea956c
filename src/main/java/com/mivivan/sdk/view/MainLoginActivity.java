/*
 * Hosts every SDK page in one Activity class. The intent's activityTypeEnum extra picks an
 * Activity_Interface implementation, and the host forwards its lifecycle to that object. onCreate
 * inflates the page's layout, hands over the activity, sizes the window, and then calls initView
 * and initData in that order. Key, destroy and finish events are passed on to the same page
 * object.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.Util.UiUtils;
import com.mivivan.sdk.interfaceListener.Activity_Interface;

public class MainLoginActivity extends Activity {
    private Activity_Interface activityInterface;

    /**
     * Empty override, so onBackPressed does nothing and cannot close the page.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String activityTypeEnum = getIntent().getStringExtra("activityTypeEnum");
        // A name not listed here leaves activityInterface null, and the next line then returns
        // with no layout set.
        switch (activityTypeEnum) {
            case "MainActivity":
                activityInterface = new MainActivity();
                break;
            case "RegisterActivity":
                activityInterface = new RegisterActivity();
                break;
            case "RegisterSuccessActivity":
                activityInterface = new RegisterSuccessActivity();
                break;
            case "BindPhoneActivity":
                activityInterface = new BindPhoneActivity();
                break;
            case "BindPhoneSuccessActivity":
                activityInterface = new BindPhoneSuccessActivity();
                break;
            case "RegisterPhoneActivity":
                activityInterface = new RegisterPhoneActivity();
                break;
            case "AccountLoginActivity":
                activityInterface = new AccountLoginActivity();
                break;
            case "IdCardActivity":
                activityInterface = new IdCardActivity();
                break;
            case "AccountInfoActivity":
                activityInterface = new AccountInfoActivity();
                break;
            case "ChangePwdActivity":
                activityInterface = new ChangePwdActivity();
                break;
            case "CheckCodeActivity":
                activityInterface = new CheckCodeActivity();
                break;
            case "RegisterEmailActivity":
                activityInterface = new RegisterEmailActivity();
                break;
            case "BindEmailActivity":
                activityInterface = new BindEmailActivity();
                break;
        }
        if (null == activityInterface) return;
        // The layout must be set before initView, which finds views on this activity. ResUtil
        // resolves the layout by the name the page returns.
        setContentView(ResUtil.layout(MainLoginActivity.this, activityInterface.getContentViewId()));
        activityInterface.onCreate(MainLoginActivity.this);
        // Window size in dp: 340 wide, or 280 when getScreenOrientation returns 1, and always 300
        // high. getPixelsFromDp converts both values to pixels.
        int width = 340;
        int orientation = UiUtils.getScreenOrientation(MainLoginActivity.this);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = 280;
        }
        getWindow().setLayout(UiUtils.getPixelsFromDp(MainLoginActivity.this, width), UiUtils.getPixelsFromDp(MainLoginActivity.this, 300));
        activityInterface.initView();
        activityInterface.initData();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page decides the result; the pages shown here all return false.
        return activityInterface.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        activityInterface.onDestroy();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // The page's finish hook runs before the activity actually finishes.
        activityInterface.finish();
        super.finish();
    }


}
