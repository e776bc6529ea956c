/*
 * Holds process-wide SDK configuration and shared state as static members. These are endpoint
 * URLs, each built by appending a path to one base address, fixed codes, key-name strings, mutable
 * status flags and three string maps for init, user and app data. Nothing is instantiated: any
 * class reads and writes these fields directly, so a value set in one place is seen everywhere for
 * the life of the process. The map and xcpid accessors hand out and replace the live objects
 * themselves.
 */
package com.mivivan.sdk;

import java.util.HashMap;

public class SDKGlobal {
    //是否是调试
    public static boolean DEBUG = false;
    public static boolean IS_CHECK_PRIVACY_POLICY = true;
    public static boolean IS_OPEN_PRIVACY_POLICY = true;
    /**
     * Every endpoint below is concatenated from this base when the class loads, so changing it
     * moves all of them. SdkWebView also compares page hosts against this value and sends it as a
     * Referer header.
     */
    public static final String URLBase = "https://h5.sdk-host.example";
    /**
     * SdkWebView treats any URL containing this prefix as a pointer to a local file. The text
     * after the prefix is taken as a path and loaded only if it resolves inside the app's files
     * directory.
     */
    public static final String URLWXPay = URLBase+"/gwfile";
    public static final String URLInitDevice = URLBase+"/api/v1/game/device";
    // 获取初始化信息
    public static final String URLInit = URLBase+"/api/v1/game/init";
    public static final String URLNOTICE = URLBase+"/api/v1/game/notice";
    // 获取产品列表
    public static final String URLProducts = URLBase+"/api/v1/game/products";
    // 账号注册
    public static final String URLREGISTER = URLBase+"/api/v1/user/register";
    // 静默注册
    public static final String URLGENERATE = URLBase+"/api/v1/user/generate";
    // 初始化设备信息
    public static final String URLUserDevice = URLBase+"/api/v1/user/device";
    // 获取用户信息
    public static final String URLUserInfo = URLBase+"/api/v1/user/info";
    // 登陆
    public static final String URLLOGIN = URLBase+"/api/v1/user/login";
    // 手机快捷登陆
    public static final String URLQUICK = URLBase+"/api/v1/user/register/mobile";
    // 邮箱号登陆
    public static final String URLEMAIL = URLBase+"/api/v1/user/register/email";
    // 绑定手机号
    public static final String URLBIND = URLBase+"/api/v1/user/mobile/bind";
    // 绑定邮箱
    public static final String URLEMAILBIND = URLBase+"/api/v1/user/email/bind";
    // 重置密码
    public static final String URLRESET = URLBase+"/api/v1/user/password/reset";
    // 修改密码
    public static final String URLMODIFY = URLBase+"/api/v1/user/password/modify";
    // 设置昵称
    public static final String URLNICKNAMESET = URLBase+"/api/v1/user/nickname/set";
    // 实名认证
    public static final String URLREALNAME = URLBase+"/api/v1/user/realname";
    public static final String URLCODE = URLBase+"/api/v1/security/code";
    public static final String URLCAPTCHA = URLBase+"/api/v1/security/captcha";
    // 账号和邮箱找回
    public static final String URLFIND = URLBase+"/api/v1/user/find";
    // 第三方初始化订单
    public static final String URLThirdOrderCreate = URLBase+"/api/v1/pay/order/create";
    // 支付结果查询
    public static final String URLPaystatus = URLBase+"/api/v1/pay/order/paystatus";
    // 获取用于H5展示支付方式
    public static final String URLPayWay = URLBase+"/api/v1/pay/official";
    public static final String URLCODECHECK = URLBase+"/api/v1/security/codecheck";
    // 上报角色信息
    public static final String URLRoleInfo = URLBase+"/api/v1/receive/role/info";
    // 上报角色创建
    public static final String URLRoleRegiste = URLBase+"/api/v1/receive/role/register";
    // 上报角色登录
    public static final String URLRoleLogin = URLBase+"/api/v1/receive/role/login";
    // 隐私政策
    public static final String URLPOLICY = URLBase+"/api/policy";
    public static final String OS="Android";
    public static final int SYSTEM_ALERT_WINDOW_PERMISSION_CODE = 2;
    public static final int READ_PHONE_STATE_PERMISSION_CODE = 1;
    public static String languages = "zh-cn,zh-tw";
    public static Boolean isActivity = false;
    public static String promote = null;
    public static final String RmSDKActivityBroadcast = "com.mivivan.action.rmSDKActivityBroadcast";
    /**
     * The key-name strings from here down are non-final statics, so any code may reassign one, and
     * every later reader then uses the new key.
     */
    public static String PLATFORM_OS = "platform";
    private static String APP_NAME = "app_name";
    public static String LOAD_MODE = "load_mode";
    public static String LOAD_URL = "load_url";
    public static String FLOAT_BAR = "float_bar";
    public static String COUNTRY_CODE = "country_code";
    public static String H5SDK_LANGUAGE = "sdk_language";
    public static String H5SDK_VERSION = "sdk_version";
    public static String H5SDK_URL = "sdk_url";
    public static String H5SDK_LOGO = "sdk_logo";
    public static String UPDATE_VERSION = "update_version";
    public static String UPDATE_TIPS = "update_tips";
    public static String UPDATE_TYPE = "url_type";
    public static String UPDATE_URL = "update_url";
    public static String APP_ID = "app_id";
    public static String APP_KEY = "app_key";
    public static String USER_ID = "user_id";
    public static String ROLE_ID = "role_id";
    public static String ROLE_LEVEL = "role_level";
    public static String ROLE_VIP = "role_vip";
    public static String ROLE_NAME = "role_name";
    public static String ROLE_TIME = "role_create_time";
    public static String NICK_NAME = "nickname";
    public static String SESSION = "session";
    public static String NEW_USER = "new_user";
    public static String SERVER_ID = "server_id";
    public static String SERVER_NAME = "server_name";
    /**
     * SdkWebView posts these two codes as empty messages to its Handler when a page starts and
     * when it finishes loading. A receiving handler tells them apart by value, so they must stay
     * distinct from any other code it handles.
     */
    public static final int LoadStart = 20001;
    public static final int LoadFinsh = 20002;
    public static Boolean floatButtonStatus = false;
    public static Boolean loginStatus = false;
    public static Boolean logoutStatus = false;
    public static String register_mode = "1";
    public static boolean appEnterBackground = false;
    public static boolean loginBecomeActivity = false;
    public static boolean APKUPDATE = false;
    public static String ASSET_FILE_NAME_CERT = "com.mivivan.csjsks.cert.pem";
    /**
     * These maps start empty and are shared by reference. The initInfo and appInfo getters return
     * the live map, so a put through a returned map is visible everywhere.
     */
    public static HashMap<String,String> initInfo = new HashMap<String,String>();
    public static HashMap<String,String> userInfo = new HashMap<String,String>();
    public static HashMap<String,String> appInfo = new HashMap<String,String>();

    public static HashMap<String, String> getInitInfo() {
        return initInfo;
    }

    /**
     * Stores the caller's map itself, so later changes the caller makes to it show up globally,
     * while anyone holding the previous map keeps the old one.
     */
    public static void setInitInfo(HashMap<String, String> initInfo) {
        SDKGlobal.initInfo = initInfo;
    }

    public static HashMap<String, String> getAppInfo() {
        return appInfo;
    }

    public static void setAppInfo(HashMap<String, String> appInfo) {
        SDKGlobal.appInfo = appInfo;
    }

    public static String getXcpid() {
        return xcpid;
    }

    public static void setXcpid(String xcpid) {
        SDKGlobal.xcpid = xcpid;
    }

    /**
     * Stays null until setXcpid is called, so getXcpid returns null before then.
     */
    private static String xcpid = null;
}
