/*
 * Game-client SDK entry point: one process-wide object that keeps the host Activity as its
 * context. It runs initialisation, login, payment and role reporting against a remote service, and
 * reports outcomes through the ISDKListener callbacks. The host must call onCreate, which sets
 * mContext and builds the float window, before initialize, because initialize, the permission
 * check and the init request all read mContext. Each server call builds a TreeMap of parameters,
 * signs it with SdkUtil.generateMd5 and the app key, and posts it on the shared thread pool.
 * Replies arrive on pool threads, so UI work is pushed to the Activity's UI thread. Shared state
 * lives in the SDKGlobal maps and flags, and initState gates login and payment until the init
 * reply succeeds.
 */
package com.mivivan.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivivan.sdk.Datastatistic.DataType;
import com.mivivan.sdk.Datastatistic.IDataStatistic;
import com.mivivan.sdk.Float.FloatWindow;
import com.mivivan.sdk.Listener.ISDKListener;
import com.mivivan.sdk.Util.DownloadApkReceiver;
import com.mivivan.sdk.Util.DownloadSdkTask;
import com.mivivan.sdk.Util.OAIDUtil;
import com.mivivan.sdk.Util.ProgressDialog;
import com.mivivan.sdk.Util.SdkUtil;
import com.mivivan.sdk.Util.UnZipAssets;
import com.mivivan.sdk.view.MainLoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * GW SDK
 */
public class GWSDK {

    //提供给H5通知SDK支付结果的常量
    public final static int PAY_SUCCESS = 10007;
    /**
     * PAY_SUCCESS and PAY_FAIL go to ISDKListener.payResult. createCpidByH5 sends PAY_FAIL when an
     * order cannot be created, and h5PayResult sends either code after asking the server for the
     * order's status.
     */
    public final static int PAY_FAIL = 10006;

    //application对外抛出的消息通知id
    public final static int INIT_FAIL = 10004;
    /**
     * sdkInit sends INIT_SUCCESS with the raw init response body, and only after setting
     * initState. INIT_FAIL comes with a message naming an error code, such as -1003 for an empty
     * or malformed reply.
     */
    public final static int INIT_SUCCESS = 10005;
    public final static int LOGIN_FAIL = 10002;
    public final static int LOGIN_SUCCESS = 10003;
    /**
     * Sent through logoutResult by sdkLogoutSuccess once the web page reports a logout.
     */
    public final static int LOGOUT_SUCCESS = 100016;
    public final static int CPID_FAIL = 10008; //创建订单失败
    public final static int CPID_SUCCESS = 10009;
    public final static int REGISTER_ACCOUNT = 10010;
    public final static int PAT_BACK_BTN = 10011;
    public final static int CLOSE_PAY_BACK_BTN = 10012;
    public final static int CLOSE_CENTER = 10015;

    public static final int CORE_POOL_SIZE = 4;
    public static final int MAXIMUM_POOL_SIZE = 16 * 4;
    public static final int KEEP_ALIVE_SECONDS = 30;
    /**
     * Bounded queue of MAXIMUM_POOL_SIZE / 2 = 32 slots. Following ThreadPoolExecutor rules, the
     * first 4 tasks get core threads and the next 32 wait in the queue. Only then are extra
     * threads created, up to 64. A task arriving with 64 threads busy and 32 queued makes execute
     * throw RejectedExecutionException under the default abort policy.
     */
    private static BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(MAXIMUM_POOL_SIZE / 2);
    /**
     * Names pool threads "AsyncTask #1", "AsyncTask #2" and so on. The counter is atomic, so
     * threads created at the same moment still get distinct numbers.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    /**
     * Shared by every asynchronous request in this class. Threads above the 4 core threads stop
     * after 30 idle seconds.
     */
    public static final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS, workQueue, sThreadFactory);
    /**
     * Static; only the success path of sdkInit sets it to true, and nothing in this class sets it
     * back. login and reqeustPay do nothing useful while it is false.
     */
    public static boolean initState = false;
    /**
     * Created lazily by getInstance. The constructor registers the statistic channels, so the
     * first getInstance call triggers that reflection work.
     */
    private static GWSDK instance = null;
    /**
     * Holds the welcome view most recently inflated by pushPromptBox; case 4 of
     * handleProgressDialog hides it.
     */
    public View promptBoxView = null;
    /**
     * Set by onCreate. Many methods cast it to Activity, for runOnUiThread, addContentView,
     * isFinishing and permission requests, so it has to be an Activity.
     */
    public Context mContext = null;
    public ISDKListener mSdkListener = null;
    /**
     * Order id from the last successful order creation, also copied into SDKGlobal, where
     * h5PayResult reads it.
     */
    private String xcpid = null;
    private ArrayList<String> gProducts = null;
    /**
     * isLogo and isFloat are copied from initInfo after a successful init. An isFloat of "0" or ""
     * closes the float window. An isFloat of "1" lets showFloat and hideFloat act. An isLogo other
     * than "1" swaps the float icon.
     */
    private String isLogo = null;                 //账户中心悬浮窗图片配置
    private String isFloat = null;               //是否开启悬浮
    /**
     * Guards the welcome prompt. Case 3 shows it only while this is true and then clears it. Case
     * 4, run about 2 seconds later, sets it again, so back-to-back logins do not stack prompts.
     */
    private Boolean isToast = true;

    /**
     * One IDataStatistic per DataType constant, filled by the constructor. Because it is a
     * HashMap, the order in which channels receive events is not defined.
     */
    private Map<DataType, IDataStatistic> channels = new HashMap<>();
    /**
     * Set by showFloat and cleared by hideFloat. It makes a second showFloat return early while
     * the window is already shown.
     */
    boolean isShowFloat = false;  //cp逻辑里有调 显示悬浮窗以及隐藏悬浮窗的函数 设置变量

    /**
     * Built by initFloat during onCreate. sdkInit, showFloat, hideFloat and onDestroy use it
     * without creating it, so onCreate must come first.
     */
    FloatWindow floatWindow;
    /**
     * Created and registered at most once per GWSDK object, on the first login that finds an APK
     * update, and kept registered afterwards.
     */
    private DownloadApkReceiver downloadApkReceiver;
    /**
     * Building the object at once instantiates and registers every statistic channel.
     */
    public GWSDK() {
        initAD();
    }

    /**
     * 初始化广告SDK
     */
    private void initAD() {
        // Each DataType names a class that is built with its no-argument constructor. A channel
        // whose construction throws is printed and skipped, and the remaining channels still
        // register.
        for (DataType channel : DataType.values()) {
            try {
                register(channel, channel.getClz().newInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GWSDK下的单例对象
     */
    public static GWSDK getInstance() {
        // Creates the object on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new GWSDK();
        }
        return instance;
    }

    /**
     * 初始化sdk
     */
    public void initialize(String appId, String appKey, ISDKListener listener, boolean debug, boolean updateApk) {

        // A null listener stops initialisation before any state is stored. No result is reported,
        // since there is no listener to receive it.
        if (listener == null) {
            SdkUtil.LogInfo("initFailure: 初始化参数不能为空！");
            if (listener != null)
                listener.initResult(INIT_FAIL, "初始化参数不能为空！");
            return;
        }

        // Kept for all later callbacks: init, login, logout and pay results all go through this
        // listener.
        this.mSdkListener = listener;

        // Global switches read elsewhere. APKUPDATE decides whether login checks for a new APK.
        SDKGlobal.DEBUG = debug;
        SDKGlobal.APKUPDATE = updateApk;

        // Passes mContext, which is still null unless onCreate ran before initialize.
        SdkUtil.setContext(mContext);

        // appId and appKey land in SDKGlobal.appInfo. APP_ID becomes a parameter of every later
        // request, and APP_KEY becomes the signing key passed to generateMd5.
        GWSDK.setAppInfo(mContext, appId, appKey);
        dataStatisticInit(mContext, "");

        // From Android 6.0 (API 23) on, dangerous permissions are granted at runtime.
        // initPermission either calls doInit at once when both are granted, or asks for them and
        // lets onRequestPermissionsResult call doInit later. Older versions initialise directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            initPermission();
        else
            this.doInit();
    }


    /**
     * 浮窗效果开启
     */
    private void initFloat() {
        // Only the expand action does anything. It opens MainLoginActivity in its account-info
        // mode; the other callbacks are empty.
        Log.d("GWSDK","!!!初始化悬浮窗");

        //此处加载默认的默认图标
        floatWindow = new FloatWindow(mContext, new FloatWindow.IOnItemClicked() {
            // Started from mContext, which works without FLAG_ACTIVITY_NEW_TASK because mContext
            // is an Activity.
            @Override
            public void onExpand() {
                //悬浮窗默认打开
                Intent intent = new Intent(mContext, MainLoginActivity.class);
                intent.putExtra("activityTypeEnum","AccountInfoActivity");
                mContext.startActivity(intent);

            }

            @Override
            public void onBackItemClick() {
                //TODO 此处为回调 可根据需求添加
            }

            @Override
            public void onCloseItemClick() {
                //TODO 此处为回调 可根据需求添加
            }

            @Override
            public void onClose() {
                //TODO 此处为回调 可根据需求添加
            }
        });

    }


    /**
     * GW SDK初始化
     */
    private void doInit() {
        // Sends the signed init request and then the device upload. Both requests run in the
        // background, so the order in which they finish is not fixed.
        this.sdkInit();
        this.uploadImeiDevice();
    }


    /**
     * 进度条
     * 1 显示"请稍后"
     * 2 关闭"请稍后"
     * 3 通知Toast
     * 4 关闭提示toast
     * 5 Toast消息
     */
    private void handleProgressDialog(int tag) {
        // Passes an empty message; only tag 5 reads the message.
        handleProgressDialog(tag, "");
    }

    /**
     * The whole switch runs on the Activity's UI thread, so pool threads can call this method.
     * Tags other than 1 to 5 do nothing.
     */
    private void handleProgressDialog(final int tag, final String msg) {

        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (tag) {
                    case 1:
                        // The string resource is looked up by name at run time, so the host app's
                        // package must contain a string called sdk_logining.
                        int sdk_logining = mContext.getResources().getIdentifier("sdk_logining", "string", mContext.getPackageName());
                        ProgressDialog.loadDialog(mContext, mContext.getResources().getString(sdk_logining));
                        break;
                    case 2:
                        ProgressDialog.removeDialog();
                        break;
                    case 3:
                        // Shows the welcome prompt only once per 2-second window. pushPromptBox
                        // schedules tag 4 to reset isToast and hide the view.
                        if (isToast == true) {
                            isToast = false;
                            int comeback = mContext.getResources().getIdentifier("comeback", "string", mContext.getPackageName());
                            pushPromptBox(mContext.getResources().getString(comeback) + " " + UserInfo.getNickname());
                        }
                        break;
                    case 4:
                        isToast = true;
                        // Hides only the view in promptBoxView, which is the one most recently
                        // inflated.
                        promptBoxView.setVisibility(View.GONE);
                        break;
                    case 5:
                        SdkUtil.printToast(msg);
                        break;
                }
            }
        });

    }

    /**
     * GW SDK 登陆
     */
    public void login() {

        // Calling login before a successful init only logs a message; the listener gets no
        // loginResult.
        if (!initState) {
            SdkUtil.LogInfo("还未初始化就登陆，请先初始化！");
            return;
        }

        //判断版本更新
        AppUpdate.setContext(mContext);
        // The update check runs only when initialize was called with updateApk set to true.
        if (SDKGlobal.APKUPDATE) {

            String appUpdateType = SDKGlobal.initInfo.get(SDKGlobal.UPDATE_VERSION);       //最新版本
            // UPDATE_VERSION comes from the init response that sdkInit copied into initInfo.
            if (AppUpdate.checkUpate(this.mContext, appUpdateType)) {                       //需要更新则更新
                //register receiver, once
                if (downloadApkReceiver == null) {
                    downloadApkReceiver = new DownloadApkReceiver();
                    // Listens for DownloadManager completion broadcasts. It is registered before
                    // the download starts so the completion broadcast is not missed.
                    mContext.registerReceiver(downloadApkReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }

                String apkurl = SDKGlobal.initInfo.get(SDKGlobal.UPDATE_URL);               //更新url
                String isUpdateString = SDKGlobal.initInfo.get(SDKGlobal.UPDATE_TYPE);      //强制更新
                // An update is started only when UPDATE_TYPE is non-empty, and then login stops
                // with no loginResult. If the type is empty or absent, control falls through to
                // the normal login below. A non-numeric type throws NumberFormatException out of
                // login.
                if (isUpdateString != null && !isUpdateString.isEmpty()) {
                    int isUpdate = Integer.parseInt(isUpdateString);
                    AppUpdate.updateApk(apkurl, isUpdate);
                    return;
                }
            }
        }

        //普通登陆
        String session = SdkUtil.getSharedPreferencesData("sdkSession");

        // No saved session means the user logs in on the web page. A saved session is first
        // checked with the server.
        if (session == null || session.length() <= 0) {
            SdkUtil.LogInfo("quick login session is null or length=0");
            webViewLogin();

        } else {
            SdkUtil.LogInfo("quick login");

            // The TreeMap keeps keys sorted, so generateMd5 sees the same parameter order whatever
            // the insertion order. The sign entry is added last and so is not part of its own
            // input. time is whole seconds: 1234567 ms becomes "1234".
            final TreeMap<String, String> data = new TreeMap<>();
            data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
            data.put(SDKGlobal.SESSION, session);
            data.put("time", String.valueOf(System.currentTimeMillis() / 1000));

            if (SDKGlobal.promote != null)
                data.put("promote", SDKGlobal.promote);
            data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

            // The wait dialog opens before the request. Tag 2 on the pool thread closes it again
            // before any result is examined.
            handleProgressDialog(1);        //弹窗等待
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final String result = SdkUtil.sendPost(SDKGlobal.URLUserInfo, data, 3);

                    handleProgressDialog(2);
                    // Each kind of failure, whether an empty reply, a status other than 1, or
                    // unparsable JSON, falls back to web login. None of them calls loginResult
                    // with LOGIN_FAIL.
                    if (result == null || result.trim().length() <= 0) {
                        webViewLogin();
                        return;
                    }

                    try {
                        JSONObject jsonTotal = new JSONObject(result);

                        int status = jsonTotal.getInt("status");
                        if (status != 1) {
                            //加载网页登陆
                            webViewLogin();
                            return;     //session失效
                        }

                        JSONObject userData = jsonTotal.getJSONObject("data");

                        // Cleared before filling, so no field from a previous user survives. Every
                        // key in the reply's data object is copied as a string.
                        SDKGlobal.userInfo.clear();

                        Iterator<String> jsonKeys = userData.keys();
                        while (jsonKeys.hasNext()) {
                            String key = jsonKeys.next();
                            SDKGlobal.userInfo.put(key, userData.getString(key));      //存储用户信息
                        }

                        // The reply does not carry the session back, so the session is stored
                        // again under SESSION, where later signed requests read it.
                        SDKGlobal.userInfo.put(SDKGlobal.SESSION, session);     //session
                        // Runs on the pool thread. The welcome prompt is moved to the UI thread
                        // inside, but loginResult is called on this thread.
                        sdkLoginSuccess();      //登陆成功
                    } catch (JSONException e) {
                        e.printStackTrace();
                        //加载网页登陆
                        webViewLogin();
                    }
                }
            });
        }
    }


    /**
     * GW SDK 登出
     */
    public void logout() {
        // Clears only the in-memory state. The session saved in shared preferences stays, so the
        // next login() can still log in from it without the web page. sdkLogoutSuccess, by
        // contrast, clears the saved data.
        SDKGlobal.userInfo.clear();
        SDKGlobal.loginStatus = false;

    }


    /**
     * GW SDK 切换账号
     */
    public void switchAccount() {        //退出登陆接口
        // Drops the current user in memory and opens the web login page; no listener callback is
        // made here.
        SDKGlobal.userInfo.clear();
        SDKGlobal.loginStatus = false;
        webViewLogin();
    }


    /**
     * GW SDK 支付
     */
    public void reqeustPay(Context context, SDKPayInfo sdkPayInfo) {

        // Uses the same lock as createCpidByH5, so the request building of two payments does not
        // interleave.
        synchronized (this) {
            if ((mContext != null) && initState) {

                // Failed validation shows a toast per bad field and returns without any payResult
                // callback.
                if (!this.checkPlayInfo(sdkPayInfo))
                    return;

                this.createCpidByH5(sdkPayInfo, SDKGlobal.appInfo.get(SDKGlobal.APP_ID), SDKGlobal.appInfo.get(SDKGlobal.APP_KEY));

            } else if (mContext == null) {

                // With no SDK context, the caller's context shows the toast, directly on the
                // calling thread.
                int sdk_init_fail = context.getResources().getIdentifier("sdk_init_fail", "string", context.getPackageName());
                Toast.makeText(context, context.getResources().getString(sdk_init_fail), Toast.LENGTH_SHORT).show();

            } else {

                // The context exists but init has not succeeded, so the toast goes through
                // handleProgressDialog on the UI thread.
                int sdk_init_fail = mContext.getResources().getIdentifier("sdk_init_fail", "string", mContext.getPackageName());
                this.handleProgressDialog(5, mContext.getResources().getString(sdk_init_fail));

            }
        }
    }


    /**
     * 产生CPID
     */
    private void createCpidByH5(final SDKPayInfo sdkPayInfo, final String appId, final String appKey) {
        // The lock covers only building and signing the request. The network call runs on the pool
        // after the lock is released.
        synchronized (this) {

            SdkUtil.LogInfo("[createCpidByH5]");
            final TreeMap<String, String> data = new TreeMap<>();
            data.put("app_id", appId);
            data.put("product_id", sdkPayInfo.getProductId());

            // Optional fields go in only when non-empty, so absent fields are left out of both the
            // request and its signature.
            if (sdkPayInfo.getProductName() != null && sdkPayInfo.getProductName().length() > 0)
                data.put("product_name", sdkPayInfo.getProductName());

            if (sdkPayInfo.getProductInfo() != null && sdkPayInfo.getProductInfo().length() > 0)
                data.put("product_detail", sdkPayInfo.getProductInfo());

            data.put("client", "Android");

            if (sdkPayInfo.getCpOrderId() != null && sdkPayInfo.getCpOrderId().trim().length() > 0)
                data.put("cp_order_id", sdkPayInfo.getCpOrderId());

            // The float amount turns into text through String.valueOf, so 6.0f is sent as "6.0".
            data.put("amount", String.valueOf(sdkPayInfo.getAmount()));

            // A server id of -1 marks "no server" and leaves server_id out.
            if (sdkPayInfo.getServerId() != -1)
                data.put("server_id", String.valueOf(sdkPayInfo.getServerId()));


            if (sdkPayInfo.getServerName() != null && sdkPayInfo.getServerName().length() > 0)
                data.put("server_name", sdkPayInfo.getServerName());


            if (sdkPayInfo.getRoleId() != null && sdkPayInfo.getRoleId().length() > 0)
                data.put("role_id", sdkPayInfo.getRoleId());

            if (sdkPayInfo.getExtInfo() != null && sdkPayInfo.getExtInfo().length() > 0)
                data.put("ext", sdkPayInfo.getExtInfo());

            if (sdkPayInfo.getNotifyUrl() != null && sdkPayInfo.getNotifyUrl().length() > 0)
                data.put("notify_url", sdkPayInfo.getNotifyUrl());

            if (sdkPayInfo.getPriceRate() != null && sdkPayInfo.getPriceRate().length() > 0)
                data.put("price_rate", sdkPayInfo.getPriceRate());

            if (SDKGlobal.promote != null)
                data.put("promote", SDKGlobal.promote);

            // The session saved at login. If no one is logged in, the value is null.
            data.put("session", SDKGlobal.userInfo.get(SDKGlobal.SESSION));
            data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            data.put("sign", SdkUtil.generateMd5(data, appKey));

            final String mCreateCpid_url = SDKGlobal.URLThirdOrderCreate;

            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    String createCpidResult = SdkUtil.sendPost(mCreateCpid_url, data, 3);

                    SdkUtil.LogInfo("createCpidByH5:", createCpidResult);

                    // A cheap substring test runs before parsing. A reply lacking either "status"
                    // or "data" fails at once, and a null reply shows "null" appended to the error
                    // toast.
                    if (createCpidResult == null || !createCpidResult.contains("status") || !createCpidResult.contains("data")) {
                        mSdkListener.payResult(PAY_FAIL, "支付失败，订单创建失败");
                        int sdk_get_cpid_error = mContext.getResources().getIdentifier("sdk_get_cpid_error", "string", mContext.getPackageName());
                        handleProgressDialog(5, mContext.getResources().getString(sdk_get_cpid_error) + createCpidResult);
                        return;
                    }

                    JSONObject createCpidJsonObject = null;
                    try {
                        createCpidJsonObject = new JSONObject(createCpidResult);
                        Integer orderStatus = createCpidJsonObject.getInt("status");
                        // Any status other than 1 means the order was not created; the raw reply
                        // is shown after the error text.
                        if (orderStatus != 1) {
                            mSdkListener.payResult(PAY_FAIL, "支付失败，订单创建失败");
                            int sdk_get_cpid_error = mContext.getResources().getIdentifier("sdk_get_cpid_error", "string", mContext.getPackageName());
                            handleProgressDialog(5, mContext.getResources().getString(sdk_get_cpid_error) + createCpidResult);
                            return;
                        }
                        JSONObject orderData = createCpidJsonObject.getJSONObject("data");
                        xcpid = (String) orderData.get("order_id");
                        // The order id is stored in SDKGlobal before the pay page opens, because
                        // h5PayResult later reads it from there to query the payment outcome.
                        SDKGlobal.setXcpid(xcpid);
                        GWSDK.this.startSdkActivity();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        mSdkListener.payResult(PAY_FAIL, "支付失败，订单创建失败");
                    }
                }
            });
        }
    }


    /**
     * put replaces any channel already registered for the same DataType.
     */
    private void register(DataType dataType, IDataStatistic dataStatistic) {
        channels.put(dataType, dataStatistic);
    }



    /**
     * Calls init(context) on every registered channel.
     */
    private void dataStatisticInit(Context context, String appId) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.init(context);
        }
    }

    // 注册账号
    public void dataStatisticRegistAccount(Context context, String dataInfo) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.registAccount(context, dataInfo);
        }
    }

    // 进入游戏
    private void dataStatisticEnterGame(Context context, String dataInfo) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.enter(context, dataInfo);
        }
    }

    // 角色升级
    private void dataStatisticLevelAchieved(Context context, String dataInfo) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.levelAchieved(context, dataInfo);
        }
    }


    // 购买成功
    private void dataStatisticPurchase(Context context, String dataInfo) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.purchase(context, dataInfo);
        }
    }

    // 通过关卡
    private void dataStatisticPassCheckpoint(Context context, String dataInfo) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.passCheckpoint(context, dataInfo);
        }
    }


    /**
     * This and the lifecycle helpers below pass mContext, not a caller-supplied context, to every
     * channel.
     */
    private void dataStatisticOnCreate() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onCreate(mContext);
        }
    }

    private void dataStatisticApplicationOnCreate(Application app) {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.applicationOnCreate(app);
        }
    }

    private void dataStatisticOnstart() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onStart(mContext);
        }
    }

    private void dataStatisticOnResume() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onResume(mContext);
        }
    }

    private void dataStatisticOnPause() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onPause(mContext);
        }
    }

    private void dataStatisticOnStope() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onStope(mContext);
        }
    }

    private void dataStatisticOnDestroy() {
        for (IDataStatistic dataStatistic : channels.values()) {
            dataStatistic.onDestroy(mContext);
        }
    }


    /**
     * CP数据上传 - 角色信息接收接口
     * 每一次角色信息改变都需要调用!例如,登陆,升级,关卡进度等
     *
     * @param serverId
     * @param roleId
     * @param roleName
     * @param roleLevel
     * @param roleTime
     * @param roleVip
     */
    public void onUpdateRoleInfo(int serverId, String roleId, String roleName, String roleLevel, String roleTime, String roleVip) {

        // Two independent reports. The signed server post runs in the background and its reply is
        // ignored, while the channels get a JSON copy through levelAchieved. roleTime goes only to
        // the channels, not to the server.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));

        data.put(SDKGlobal.SERVER_ID, String.valueOf(serverId));
        data.put(SDKGlobal.ROLE_ID, roleId);
        data.put(SDKGlobal.ROLE_NAME, roleName);
        data.put(SDKGlobal.ROLE_LEVEL, roleLevel);
        data.put(SDKGlobal.ROLE_VIP, roleVip);

        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        final String url = SDKGlobal.URLRoleInfo;
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(url, data, 3);
            }
        });

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(SDKGlobal.SERVER_ID, String.valueOf(serverId));
            jsonObject.put(SDKGlobal.ROLE_ID, roleId);
            jsonObject.put(SDKGlobal.ROLE_NAME, roleName);
            jsonObject.put(SDKGlobal.ROLE_LEVEL, roleLevel);
            jsonObject.put(SDKGlobal.ROLE_VIP, roleVip);
            // Appending "000" to the text turns seconds into milliseconds: "1500" becomes
            // "1500000". A null roleTime becomes "null000".
            jsonObject.put(SDKGlobal.ROLE_TIME, roleTime + "000");
            dataStatisticLevelAchieved(mContext, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * CP数据上传 - 角色登陆
     * 角色进入游戏时调用
     *
     * @param serverId  区服ID
     * @param roleId    角色ID
     * @param roleName
     * @param roleLevel
     * @param roleTime
     */
    public void onRoleLogin(int serverId, String roleId, String roleName, String roleLevel, String roleTime) {

        // The server gets the app id, session, server, role id and role name. roleLevel and
        // roleTime go only into the JSON passed to the channels' enter event.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));

        data.put(SDKGlobal.SERVER_ID, String.valueOf(serverId));
        data.put(SDKGlobal.ROLE_ID, roleId);
        data.put(SDKGlobal.ROLE_NAME, roleName);

        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        final String url = SDKGlobal.URLRoleLogin;

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(url, data, 3);
            }
        });

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(SDKGlobal.SERVER_ID, String.valueOf(serverId));
            jsonObject.put(SDKGlobal.ROLE_ID, roleId);
            jsonObject.put(SDKGlobal.ROLE_NAME, roleName);
            jsonObject.put(SDKGlobal.ROLE_LEVEL, roleLevel);
            jsonObject.put(SDKGlobal.ROLE_TIME, roleTime + "000");
            dataStatisticEnterGame(mContext, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * CP数据上传 - 角色注册
     * 角色创建完成时调用
     *
     * @param serverId  区服ID
     * @param roleId    角色ID
     * @param roleName
     */
    public void onRoleRegister(int serverId, String roleId, String roleName) {

        // Reported only to the server; no statistic channel receives a registration event here.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));

        data.put(SDKGlobal.SERVER_ID, String.valueOf(serverId));
        data.put(SDKGlobal.ROLE_ID, roleId);
        data.put(SDKGlobal.ROLE_NAME, roleName);
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));
        final String url = SDKGlobal.URLRoleRegiste;

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(url, data, 3);
            }
        });
    }

    /**
     * Passes the level name to every channel unchanged.
     */
    public void passCheckpoint(Context context, String levelName) {
        dataStatisticPassCheckpoint(context, levelName);
    }

    /**
     * itemName fills both product_id and product_name. Currency is fixed to CNY, the status to "1"
     * and the quantity to "1", and the pay channel is left empty. price is sent as given.
     */
    public void statisticPurchase(Context context, String price, String itemName) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pay_amount", price);
            jsonObject.put("product_id", itemName);
            jsonObject.put("product_name", itemName);
            jsonObject.put("pay_channel", "");
            jsonObject.put("currency", "CNY");
            jsonObject.put("pay_status", "1");
            jsonObject.put("product_num", "1");

            dataStatisticPurchase(context, jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Static; it fills SDKGlobal.appInfo, which every later request reads for its app id and
     * signing key.
     */
    private static void setAppInfo(Context context, String appId, String appKey) {
        SDKGlobal.appInfo.put(SDKGlobal.APP_ID, appId);
        SDKGlobal.appInfo.put(SDKGlobal.APP_KEY, appKey);
        SDKGlobal.appInfo.put(SDKGlobal.PLATFORM_OS, "Android");

        // promote is read from the application's manifest meta-data.
        String promote = (String) SdkUtil.readMetaDataFromApplication(context, "promote");
        SdkUtil.LogInfo("promote", "promote:" + promote);

        // Only a non-empty promote value is stored, so requests carry a promote field only when
        // the manifest sets one.
        if (promote != null && promote.length() > 0) {
            SDKGlobal.promote = promote;
            SDKGlobal.initInfo.put("promote", promote);
        }
    }


    /**
     * sdk初始化
     */
    private void sdkInit() {
        // Runs before the language value is read from initInfo on the next lines.
        SdkUtil.getLocalLanguage(mContext);

        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("language", SDKGlobal.initInfo.get(SDKGlobal.H5SDK_LANGUAGE));
        data.put("client", "Android");
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        if (SDKGlobal.promote != null)
            data.put("promote", SDKGlobal.promote);

        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The local H5 bundle lives under the files directory at h5sdk/index.html. If it
                // is absent, h5sdk.zip is unpacked from assets before the init request. An
                // IOException is only printed, and init goes on.
                String indexurl = mContext.getFilesDir().toString() + "/h5sdk/index.html";
                File index = new File(indexurl);
                if (!index.exists()) {
                    SdkUtil.LogInfo("/h5sdk/index.html  not exist ");
                    try {
                        UnZipAssets un = new UnZipAssets("h5sdk.zip", mContext.getFilesDir().toString(), mContext);
                        un.unzip();
                        SdkUtil.LogInfo("本地解压sdk.zip完成 ");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on the pool thread, so all listener calls in this task arrive off the UI
                // thread.
                String sdkInitResult = SdkUtil.sendPost(SDKGlobal.URLInit, data, 3);

                SdkUtil.LogInfo("result--SDK_init:", sdkInitResult);

                if (sdkInitResult == null || !sdkInitResult.contains("status") || !sdkInitResult.contains("data")) {
                    mSdkListener.initResult(INIT_FAIL, "初始化失败(errorCode:-1003)");
                    SdkUtil.LogInfo("初始化失败(errorCode:1003)", sdkInitResult);
                    return;
                }

                JSONObject sdkInitjsonObject;
                Iterator<String> jsonKeys;
                try {

                    sdkInitjsonObject = new JSONObject(sdkInitResult);
                    int sdkInit_status = sdkInitjsonObject.getInt("status");

                    // A well-formed reply whose status is not 1 gives INIT_FAIL, and the raw reply
                    // is also shown as a toast.
                    if (sdkInit_status != 1) {
                        mSdkListener.initResult(INIT_FAIL, "初始化失败(errorCode:1001)");
                        handleProgressDialog(5, sdkInitResult);
                        return;
                    }

                    JSONObject initData = sdkInitjsonObject.getJSONObject("data");
                    jsonKeys = initData.keys();
                    while (jsonKeys.hasNext()) {
                        String key = jsonKeys.next();
                        // Every key in the data object is copied into initInfo, overwriting
                        // earlier values of the same key.
                        SDKGlobal.initInfo.put(key, (String) initData.get(key));
                    }

                    // baseURL, app id and app key are added after the server's keys, so these
                    // values win over any server key with the same name.
                    final String baseURL = SDKGlobal.URLBase + "/api/v1";
                    SDKGlobal.initInfo.put("baseURL", baseURL);
                    SDKGlobal.initInfo.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
                    SDKGlobal.initInfo.put(SDKGlobal.APP_KEY, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY));
                    // optString yields an empty string when register_mode is absent.
                    SDKGlobal.register_mode = initData.optString("register_mode");

                    isLogo = SDKGlobal.initInfo.get(SDKGlobal.H5SDK_LOGO);     //图片设置
                    isFloat = SDKGlobal.initInfo.get(SDKGlobal.FLOAT_BAR);    //是否打开悬浮窗
                    // A null float setting leaves the window untouched.
                    if (isFloat != null) {
                        if (isFloat.equals("0") || isFloat.equals("")) {        //0,空字符串都关
                            floatWindow.dismiss();
                        } else if (isLogo != null && !isLogo.equals("1")) {
                            ((Activity) mContext).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ChangeImage changeImage = new ChangeImage(floatWindow.GetView()); //更换悬浮窗图片
                                    changeImage.onChange(isLogo);
                                }
                            });
                        }
                    }

                    String version = SDKGlobal.initInfo.get(SDKGlobal.H5SDK_VERSION);
                    SdkUtil.LogInfo(version);
                    // When the reported H5 bundle version calls for it, the new bundle is
                    // downloaded into the files directory.
                    if (SdkUtil.checkUpate(mContext, version)) {
                        String url = SDKGlobal.initInfo.get(SDKGlobal.H5SDK_URL);
                        DownloadSdkTask downloadSdkTask = new DownloadSdkTask(url, mContext.getFilesDir(), mContext, version);
                        SdkUtil.LogInfo("Download Sdk updata_url:" + url + "  Local File Dir:" + mContext.getFilesDir().getAbsolutePath());
                        downloadSdkTask.execute();
                    }

                    // initState is set before the success callback, so a listener may call login
                    // straight from initResult.
                    initState = true;
                    mSdkListener.initResult(INIT_SUCCESS, sdkInitResult);

                } catch (JSONException e) {
                    e.printStackTrace();
                    SdkUtil.LogInfo("Exception:init request result not is json string");
                    // The reply could not be parsed as JSON, or a required field was absent or of
                    // the wrong type; the raw reply goes into the failure message.
                    mSdkListener.initResult(INIT_FAIL, "初始化失败(errorCode:-1002)" + sdkInitResult);
                }
            }
        });
    }


    // 显示并设置角标返回
    public void showFloat() {                          //选择性显示
        // A second call while the window is shown returns early, before any UI work is posted.
        if(isShowFloat){
            return;
        }
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The window shows only when the init setting is "1" and a user is logged in.
                // Otherwise nothing happens and isShowFloat stays false.
                if (isFloat != null && SDKGlobal.loginStatus) {
                    if (isFloat.equals("1")) {
                        //  在Activity中，此处尝试检查！isFinishing 否则有闪退风险
                        // Activity finishing or destroyed
                        if (floatWindow != null && !((Activity) mContext).isFinishing()) {
                            // The window is dismissed before show, so it is never shown twice.
                            floatWindow.dismiss();
                        }
                        isShowFloat = true;
                        floatWindow.show("打开个人中心");

                    }
                }
            }
        });
    }

    // 隐藏角标
    public void hideFloat() {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only when the float setting is "1", mirroring showFloat.
                if (isFloat != null) {
                    if (isFloat.equals("1")) {
                        isShowFloat = false;
                        floatWindow.dismiss();
                    }
                }
            }
        });
    }

    /**
     * 设备上传
     */
    private void uploadImeiDevice() {
        // Reports the device before any login, so no session is included. device and imei both
        // take SdkUtil.getDeviceID().
        SdkUtil.LogInfo("[SDK_Init_Device]");

        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put("os", SDKGlobal.appInfo.get(SDKGlobal.PLATFORM_OS));
        data.put("device", SdkUtil.getDeviceID());
        data.put("uuid", SdkUtil.getUuid(mContext));
        data.put("imei", SdkUtil.getDeviceID());
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        if (SDKGlobal.promote != null)
            data.put("promote", SDKGlobal.promote);

        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        //init设备上传
        new Thread(new Runnable() {
            // Uses its own thread rather than the pool, and passes 3 to sendPost as every other
            // request here does.
            int count = 3;
            @Override
            public void run() {
                SdkUtil.sendPost(SDKGlobal.URLInitDevice, data, count);
            }
        }).start();
    }

    /**
     * 用户设备上传接口
     */
    private void upLoadUserDevice() {
        // Sent after each successful login, so it carries the session along with the device
        // details.
        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("os", "Android");                                      //操作系统
        data.put("device", SdkUtil.getDeviceID());                    //设备号
        data.put("uuid", SdkUtil.getUuid(mContext));                        //uuid
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        if (SDKGlobal.promote != null)
            data.put("promote", SDKGlobal.promote);

        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        final String userDeviceURL = SDKGlobal.URLUserDevice;
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SdkUtil.sendPost(userDeviceURL, data, 3);
            }
        });
    }


    /**
     * sdk内部登陆成功
     */
    public void sdkLoginSuccess() {

        // loginStatus is set first, because showFloat requires it. Callers may be on a pool
        // thread; the welcome prompt is moved to the UI thread, but loginResult is called on the
        // caller's thread.
        SDKGlobal.loginStatus = true;
        handleProgressDialog(3);            //弹窗通知登陆成功
        mSdkListener.loginResult(LOGIN_SUCCESS, "登陆成功");
        //用户设备上传
        this.upLoadUserDevice();
    }


    /*
    网页退出登陆成功
     */
    public void sdkLogoutSuccess() {
        // Clears the saved session so the next login() opens the web page. It also sets
        // loginBecomeActivity, which makes onStop mark the app as backgrounded, and onResume then
        // reopens web login.
        SDKGlobal.loginStatus = false;
        //退出登陆同时清除掉本地session
        SdkUtil.ClearSharedPreferencesData(mContext);
        mSdkListener.logoutResult(LOGOUT_SUCCESS, "注销成功");
        SDKGlobal.loginBecomeActivity = true;
    }


    /*
    取得xcpid
     */
    protected String getXcpid() {
        // Returns the field in both branches; it is null until an order has been created.
        if (xcpid == null)
            return null;
        else
            return this.xcpid;
    }


    /**
     * 检测payInfo信息
     */
    private Boolean checkPlayInfo(SDKPayInfo sdkPayInfo) {

        // All three checks run even after one fails, so each bad field gets its own toast. An
        // empty cpOrderId together with an amount of 0 gives two toasts and false.
        Boolean isCheckPass = true;

        String cpOrderId = sdkPayInfo.getCpOrderId();
        if (cpOrderId == null || cpOrderId.trim().isEmpty()) {
            isCheckPass = false;
            int not_null = mContext.getResources().getIdentifier("not_null", "string", mContext.getPackageName());
            this.handleProgressDialog(5, "CpOrderId " + mContext.getResources().getString(not_null));
        }


        String productId = sdkPayInfo.getProductId();
        if (productId == null || productId.trim().isEmpty()) {
            isCheckPass = false;
            int not_null = mContext.getResources().getIdentifier("not_null", "string", mContext.getPackageName());
            this.handleProgressDialog(5, "ProductId " + mContext.getResources().getString(not_null));
        }


        float amount = sdkPayInfo.getAmount();
        // Zero and negative amounts are both rejected.
        if (amount <= 0.0f) {
            isCheckPass = false;
            int not_zero = mContext.getResources().getIdentifier("not_zero", "string", mContext.getPackageName());
            this.handleProgressDialog(5, "Amount " + mContext.getResources().getString(not_zero));
        }

        return isCheckPass;
    }


    /**
     * h5支付结果
     */
    protected void h5PayResult() {

        // Asks the server for the result of the order stored by createCpidByH5; the answer arrives
        // through payResult.
        SdkUtil.LogInfo("[h5PayResult]");

        final TreeMap<String, String> data = new TreeMap<>();
        data.put(SDKGlobal.APP_ID, SDKGlobal.appInfo.get(SDKGlobal.APP_ID));
        data.put(SDKGlobal.SESSION, SDKGlobal.userInfo.get(SDKGlobal.SESSION));
        data.put("order_id", SDKGlobal.getXcpid());
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        data.put("sign", SdkUtil.generateMd5(data, SDKGlobal.appInfo.get(SDKGlobal.APP_KEY)));

        final String payStatusURL = SDKGlobal.URLPaystatus;

        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {

                String payStatusResult = SdkUtil.sendPost(payStatusURL, data, 3);
                SdkUtil.LogInfo(payStatusResult);

                // Same substring pre-check as order creation. Any reply that cannot be read counts
                // as a failed payment.
                if (payStatusResult == null || !payStatusResult.contains("status") || !payStatusResult.contains("data")) {
                    mSdkListener.payResult(PAY_FAIL, "支付失败");
                    return;
                }

                JSONObject payStatusJsonObject;
                JSONObject dataJsonObject;
                try {
                    payStatusJsonObject = new JSONObject(payStatusResult);

                    int status = (int) payStatusJsonObject.get("status");
                    if (status != 1) {
                        mSdkListener.payResult(PAY_FAIL, "支付失败");
                        return;
                    }

                    dataJsonObject = payStatusJsonObject.getJSONObject("data");

                    if (dataJsonObject != null) {
                        // pay_status arrives as text. "1" means success, and any other number
                        // means failure.
                        int pay_status = Integer.valueOf(dataJsonObject.getString("pay_status"));
                        if (pay_status == 1) {
                            mSdkListener.payResult(PAY_SUCCESS, "支付成功");
                        } else {
                            mSdkListener.payResult(PAY_FAIL, "支付失败");
                        }
                    } else
                        mSdkListener.payResult(PAY_FAIL, "支付失败");

                } catch (JSONException e) {
                    e.printStackTrace();
                    mSdkListener.payResult(PAY_FAIL, "支付失败");
                }
            }
        });
    }

    /**
     * 打开网页登陆
     */
    public void webViewLogin() {

        // Opens MainLoginActivity in its main login mode. It is called both from the UI thread and
        // from pool threads.
        Intent intent = new Intent(mContext, MainLoginActivity.class);
        intent.putExtra("activityTypeEnum", "MainActivity");
        mContext.startActivity(intent);
    }

    /**
     * 调起sdk
     */
    private void startSdkActivity() {
        // The "pay" extra tells SDKActivity which page to open; the order id is already in
        // SDKGlobal.
        Intent intent = new Intent(mContext, SDKActivity.class);
        intent.putExtra("url", "pay");
        mContext.startActivity(intent);
    }

    /**
     * toast弹窗函数
     */
    private void pushPromptBox(String welcome) {

        // The layout toast_gw and its view toastMessage are looked up by name in the host app's
        // resources. The inflated view is added on top of the Activity's content.
        int layout_id = mContext.getResources().getIdentifier("toast_gw", "layout", mContext.getPackageName());
        promptBoxView = LayoutInflater.from(mContext).inflate(layout_id, null);  //加载布局
        int messageId = mContext.getResources().getIdentifier("toastMessage", "id", mContext.getPackageName());
        TextView textView = promptBoxView.findViewById(messageId);
        textView.setText(welcome);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ((Activity) mContext).addContentView(promptBoxView, layoutParams);
        // A pool thread sleeps 2 seconds and then posts tag 4, which hides the prompt and re-arms
        // isToast.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handleProgressDialog(4);
            }
        });

    }

    /**
     * application
     */
    public void applicationOnCreate(Application app) {
        // Forwards the Application's creation to every channel; this does not need mContext.
        dataStatisticApplicationOnCreate(app);
    }

    /**
     * Request code 1 is handled on Android 6.0 and later. With overlay permission granted, the
     * full permission check runs again. Without it, init starts directly, skipping the phone and
     * storage permission check.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(mContext)) {
                    initPermission();
                } else {
                    this.doInit();
                }
            }
        }
    }

    /**
     * Must run before initialize: it sets the context that init reads and builds the float window.
     */
    public void onCreate(Context context) {
        this.mContext = context;
        initFloat();
        dataStatisticOnCreate();
    }

    /**
     * Besides the plain onCreate steps, it stores the certificate asset name and initialises
     * OAIDUtil with the context.
     */
    public void onCreate(Context context, String certName) {
        this.mContext = context;
        initFloat();
        SDKGlobal.ASSET_FILE_NAME_CERT = certName;
        OAIDUtil.getInstance().init(context);
        dataStatisticOnCreate();
    }

    public void onStart() {
        dataStatisticOnstart();
    }

    /**
     * appEnterBackground is set by onStop after a web logout. The first resume after that clears
     * it and reopens web login, only once.
     */
    public void onResume() {
        dataStatisticOnResume();
        if (SDKGlobal.appEnterBackground == true) {
            SDKGlobal.appEnterBackground = false;
            //从后台切换回来时重新打开网页登陆
            webViewLogin();
        }

    }

    public void onPause() {
        dataStatisticOnPause();
    }


    public void onStop() {
        // Only after a web logout does stopping the Activity count as going to the background.
        if (SDKGlobal.loginBecomeActivity == true) {                //在网页上退出登陆后为true
            SDKGlobal.appEnterBackground = true;                    //app活动退入后台，非用户主动退出
        }
        dataStatisticOnStope();
    }

    public void onDestroy() {

        dataStatisticOnDestroy();
        // Closes the float window and marks the user logged out. userInfo is kept.
        floatWindow.dismiss();           //浮窗退出
        SDKGlobal.loginStatus = false;
    }


    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the first result is checked, which is READ_PHONE_STATE because initPermission lists
        // it first. On denial a toast is shown, init does not run, and initResult is never called.
        if (requestCode == SDKGlobal.READ_PHONE_STATE_PERMISSION_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                this.doInit();
            } else {

                // Permission Denied
                int permission_denied = mContext.getResources().getIdentifier("permission_denied", "string", mContext.getPackageName());
                Toast.makeText(mContext, mContext.getResources().getString(permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The non-short-circuit | evaluates both checks. If either permission is missing, both are
     * requested again.
     */
    private void initPermission() {
        /*
        Android 6.0 Permissions
        	<uses-permission android:name="android.permission.READ_PHONE_STATE" />
        	<uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE" />
        */
        if (!hasPermission("android.permission.READ_PHONE_STATE")
                | !hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            requestPermission((Activity) mContext, SDKGlobal.READ_PHONE_STATE_PERMISSION_CODE, "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE");
            return;
        }

        SdkUtil.LogInfo("全部权限 都已经授权，准备SDK初始化");
        this.doInit();
    }


    /**
     * True only when the permission is already granted for mContext.
     */
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission(Activity activity, int requestCode, String... permissions) {

        // Logs each requested permission before the system dialog is shown.
        for (int i = 0, len = permissions.length; i < len; i++) {
            SdkUtil.LogInfo("per3:", permissions[i]);
        }

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }


    /**
     * debug模式
     */
    public void setDebug(boolean isDebug) {
        // Sets the same global flag that initialize sets from its debug argument.
        SDKGlobal.DEBUG = isDebug;
    }

    /**
     * 关闭隐私政策
     */
    public void closPrivacyPolicy() {
        // Clears the global flag IS_OPEN_PRIVACY_POLICY; this class does not read it.
        SDKGlobal.IS_OPEN_PRIVACY_POLICY = false;
    }

    /**
     * 关闭自带隐私弹框
     */
    public void unCheckPrivacyPolicy(){
        // Clears the global flag IS_CHECK_PRIVACY_POLICY; this class does not read it.
        SDKGlobal.IS_CHECK_PRIVACY_POLICY = false;
    }
}
