/*
 * Declares string constants naming the SDK screens: the main screen, account login, registration
 * by phone or email, verification-code entry, registration success, account info, phone and email
 * binding, password change and identity verification.
 */
package com.mivivan.sdk.common;

/**
 * As interface fields, the constants are implicitly public static final, and each value equals its
 * own field name.
 */
public interface ActivityTypeEnum {
    /**
     * 主界面
     */
    String MainActivity = "MainActivity";
    
    /**
     * 账号登录
     */
    String AccountLoginActivity = "AccountLoginActivity";

    /**
     * 注册
     */
    
    String RegisterActivity = "RegisterActivity";
    /**
     * 手机注册
     */
    String RegisterPhoneActivity = "RegisterPhoneActivity";
    /**
     * 邮件注册
     */
    String RegisterEmailActivity = "RegisterEmailActivity";
    /**
     * 注册验证码输入界面
     */
    String CheckCodeActivity = "CheckCodeActivity";
    /**
     * 注册成功页
     */
    String RegisterSuccessActivity = "RegisterSuccessActivity";

    /**
     * 账号信息界面
     */
    String  AccountInfoActivity= "AccountInfoActivity";
    /**
     * 绑定手机页
     */
    String BindPhoneActivity = "BindPhoneActivity";
    /**
     * 绑定手机成功页
     */
    String BindPhoneSuccessActivity = "BindPhoneSuccessActivity";
    /**
     * 绑定邮箱页
     */
    String BindEmailActivity = "BindEmailActivity";
    /**
     * 修改密码页
     */
    String ChangePwdActivity = "ChangePwdActivity";
    /**
     * 实名认证页
     */
    String IdCardActivity = "IdCardActivity";
}
