/*
 * Shows the confirmation screen after a phone or email bind succeeds. onCreate copies the account,
 * the real-name flag and the bound value from the intent. initView fills the text views, hides the
 * back icon and wires the next button, which opens IdCardActivity first when verification is
 * forced and then closes this screen. A "type" extra of "2" switches the wording from phone to
 * email.
 */
package com.mivivan.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivivan.sdk.Util.ResUtil;
import com.mivivan.sdk.interfaceListener.Activity_Interface;

public class BindPhoneSuccessActivity implements Activity_Interface {

    private String account;
    private String real_name;
    private String phone;
    private Activity activity;

    @Override
    public void onCreate(Activity activity) {
        // All extras are read here in onCreate, so initView can use them directly.
        this.activity = activity;
        //获取要绑定的账号
        account = activity.getIntent().getExtras().getString("account","");
        //是否强制实名
        real_name = activity.getIntent().getExtras().getString("real_name","0");
        //获取要绑定的手机号
        phone = activity.getIntent().getExtras().getString("phone","");

    }

    @Override
    public void initData() {

    }

    @Override
    public void initView() {

        // The back icon is hidden so that the user cannot return to the bind form once the bind
        // has succeeded.
        activity.findViewById(ResUtil.view(activity, "iv_back")).setVisibility(View.GONE);

        TextView tv_account = activity.findViewById(ResUtil.view(activity, "tv_account"));
        TextView tv_phone = activity.findViewById(ResUtil.view(activity, "tv_phone"));
        TextView tv_bindphone = activity.findViewById(ResUtil.view(activity, "tv_bindphone"));
        Button btn_next = activity.findViewById(ResUtil.view(activity, "btn_ok"));
        // The bound value, a phone number or an email address depending on the caller, fills both
        // of these views.
        tv_bindphone.setText(phone);
        tv_phone.setText(phone);
        tv_account.setText(account);
        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default "0" for real_name means the user goes through ID verification only
                // when the caller explicitly passed "1".
                if(real_name.equals("1")){ //实名认证
                    //跳转到实名界面
                    Intent intent = new Intent(activity, MainLoginActivity.class);
                    intent.putExtra("activityTypeEnum", "IdCardActivity");
                    intent.putExtra("account",account);
                    intent.putExtra("real_name",real_name);
                    activity.startActivity(intent);
                }
                // Runs on both paths, so this screen always closes after the tap.
                activity.finish();
            }
        });

        String type = activity.getIntent().getStringExtra("type");
        if(type != null){
            // Only the email screen sends "2". The phone screen sends "1", and a missing type
            // keeps the layout's phone wording.
            if(type.equals("2")){
                TextView yhnkyzjsysjzhDesc = activity.findViewById(ResUtil.view(activity, "yhnkyzjsysjzhDesc"));
                yhnkyzjsysjzhDesc.setText("以后您可以直接使用邮箱帐号");
                TextView tv_bddsjhmDesc = activity.findViewById(ResUtil.view(activity, "tv_bddsjhmDesc"));
                tv_bddsjhmDesc.setText("绑定到邮箱");
            }
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void finish() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }



    @Override
    public String getContentViewId() {
        // Names the layout, which must contain every id that initView looks up.
        return "bind_phone_success_activity";
    }
}
