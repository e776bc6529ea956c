/*
 * Connects a web-based game, which talks in JavaScript callback strings, to the GWSDK platform SDK
 * through one lazily created instance. Activity lifecycle calls pass straight to GWSDK. init
 * stores the context and listener, then sets up GWSDK with an ISDKListener whose callbacks drive
 * the rest. A successful SDK login starts loginVerify, which posts signed parameters to a
 * verification server on a background thread and stores the returned game uid, token and login
 * time in public fields that pay later reads. Results go back through ISDKWrapListener, either as
 * numeric codes (16/17 for init, 18/19 for login) or as javascript: strings, so init must run
 * before onExit, pay or any login flow.
 */
package com.mivivan.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivivan.csjs.master.R;
import com.mivivan.sdk.GWSDK;
import com.mivivan.sdk.Listener.ISDKListener;
import com.mivivan.sdk.SDKPayInfo;
import com.mivivan.sdk.UserInfo;

import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWrap extends SdkWrapBase {

   /**
    * Created on the first getInstance call and reused afterwards; the constructor is private.
    */
   private static SdkWrap instance;
   private Context mContext = null;
   private ISDKWrapListener mSDKWrapListener = null;
   /**
    * Time in milliseconds of the last back press that was handed to JavaScript; onExit compares
    * against it to detect a second press within 500 ms.
    */
   private long mExitTime;

   public String loginCallback = null;
   /**
    * Name of the JavaScript function that receives the pay state; each pay call overwrites it, so
    * payResult always reports to the most recent caller.
    */
   public String payCallback = null;
   /**
    * Assigned only when the pay JSON text contains "chargeCode"; otherwise it keeps the value from
    * an earlier pay call.
    */
   private int chargeCode = 0;

   /**
    * mUserId and mSession come from the SDK's UserInfo after login and are sent to the
    * verification server.
    */
   public String mUserId;
   public String mSession;
   public String mGameToken;
   public long mLoginTime;
   public int mNeedDot;
   /**
    * mGameUserId, mGameToken and mLoginTime are filled by a successful loginVerify and copied into
    * every later PayInfo.
    */
   public String mGameUserId;
   public String mIdNo; // 实名身份证
   public int mNeedRealNameAuth; // 是否需要实名认证

   /**
    * Static flag read by onPause and onResume; closeUserCenter clears it and a successful SDK
    * login sets it again.
    */
   public static Boolean isShowFloat = true;

   private SdkWrap() {
   }

   public static SdkWrap getInstance() {
      if (instance == null) {
         instance = new SdkWrap();
      }
      return instance;
   }

   @Override
   public void setContext(Context context){
      mContext = context;
   }

   /**
    * Stores the context and listener before InitSDK, because the SDK callbacks report through
    * mSDKWrapListener.
    */
   protected void init(Context context, ISDKWrapListener listener) {
      mContext = context;
      mSDKWrapListener = listener;
      InitSDK();
   }


   protected void onCreate(Context context) {
      GWSDK.getInstance().onCreate(context);
   }

   protected void onStart() {
      GWSDK.getInstance().onStart();
   }

   protected void onPause() {
      GWSDK.getInstance().onPause();
      // The floating button is hidden while paused and shown again in onResume, but only while
      // isShowFloat has not been cleared.
      if (isShowFloat)
         GWSDK.getInstance().hideFloat();
   }

   protected void onResume() {
      GWSDK.getInstance().onResume();
      if (isShowFloat)
         GWSDK.getInstance().showFloat();
   }

   protected void onStop() {
      GWSDK.getInstance().onStop();
   }

   protected void onDestroy() {
      GWSDK.getInstance().onDestroy();
   }

   protected void onRestart() {}


   protected void onNewIntent(Intent intent){}

   public void onExit(){
      // Double-press logic: with mExitTime 0, a press at 10000 ms forwards backButtonEvent to
      // JavaScript and records 10000; a press at 10300 ms is within 500 ms and opens the exit
      // dialog instead. The dialog branch does not update mExitTime.
      if(System.currentTimeMillis() - mExitTime > 500){
         mExitTime = System.currentTimeMillis();
         mSDKWrapListener.commonCallback("javascript:backButtonEvent()");
      } else {
         Log.e("FNSDK", "---->FUNC_showPlatformExitDialog");
         AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
         builder.setTitle(mContext.getResources().getString(R.string.exit_title));
         builder.setMessage(mContext.getResources().getString(R.string.exit_message));
         builder.setPositiveButton(mContext.getResources().getString(R.string.button_ok),
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                       ((Activity) mContext).finish();
                       dialog.dismiss();
                       System.exit(0);
                    }
                 });
         builder.setNegativeButton(mContext.getResources().getString(R.string.button_cancel),
                 new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                 });
         AlertDialog dialog = builder.create();
         // A dim amount of 0 leaves the game screen behind the dialog undimmed.
         dialog.getWindow().setDimAmount(0.0f);
         dialog.setCanceledOnTouchOutside(false);
         dialog.show();
      }
   }

   protected void onActivityResult(int requestCode, int resultCode,Intent data) {
      GWSDK.getInstance().onActivityResult(requestCode, resultCode, data);
   }

   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
      GWSDK.getInstance().onRequestPermissionsResult(requestCode,permissions,grantResults);
   }

   public void onSaveInstanceState(Bundle outState){}

   public void onRestoreInstanceState(Bundle savedInstanceState){}

   public void onConfigurationChanged(Configuration newConfig) {

   }

   public void pay(String callback,String payJson) {
      // Any missing or mistyped key in payJson throws JSONException, which is only printed, so no
      // order is requested and no pay callback fires.
      synchronized (this) {
         payCallback = callback;
         try {
            JSONObject json = new JSONObject(payJson);
            PayInfo info = new PayInfo();
            info.setUserId(mGameUserId);
            info.setAmount(json.getInt("money"));
            info.setMoneyType(json.getString("moneyType"));
            info.setModuleType(json.getInt("type"));
            info.setProductId(json.getString("productId"));
            info.setProductName(json.getString("productName"));
            // The product name is reused as the product info.
            info.setProductInfo(json.getString("productName"));
            info.setServerId(json.getInt("server_id"));
            info.setServerName(json.getString("server_name"));
            info.setRoleName(json.getString("role_name"));
            info.setRoleLevel(json.getInt("role_level"));
            info.setRoleId(json.getString("role_id"));
            info.setGameToken(mGameToken);
            // Login time is sent as its decimal string, e.g. 1700 becomes "1700".
            info.setLoginTime(mLoginTime + "");
            if(payJson.contains("chargeCode")){
               chargeCode = json.getInt("chargeCode");
            }
            CpOrder order = new CpOrder();
            // onGetCpid receives a PayInfo that carries a CP order id, read below through
            // getCpOrderId.
            order.requestCpid(info, new ICpidListener() {

               @Override
               public void onGetCpid(PayInfo info) {
                  String productID = null;
                  int amount;
                  try {
                     productID = info.getProductId();
                     // Maps the game's product id to the platform product id; if the lookup
                     // throws, productID becomes null and the method returns without requesting
                     // payment.
                     productID = Gloable.orders.getString(productID);
                  } catch (Exception e) {
                     e.printStackTrace();
                     productID = null;
                  }
                  amount = info.getAmount();
                  if (productID == null)
                     return;

                  // With chargeCode 1 the product and amount are replaced by fixed values,
                  // whatever the game sent.
                  if(chargeCode == 1){
                     productID = "csjs1";
                     amount = 100;  //价格设置成1元
                  }
                  Log.e("amount:",String.valueOf(amount));
                  SDKPayInfo payInfo = new SDKPayInfo();
                  payInfo.setProductId(productID);//GWSDK平台上的商品id
                  payInfo.setCpOrderId(info.getCpOrderId());//玩家在游戏中的订单id
                  payInfo.setServerId(info.getServerId());
                  payInfo.setServerName(info.getServerName());
                  payInfo.setProductName(info.getProductName());//GWSDK平台上的商品名称
                  payInfo.setRoleId(info.getRoleId());//游戏角色id
                  payInfo.setRoleName(info.getRoleName());//游戏角色名称或昵称
                  // Integer division turns the amount into whole yuan: 648 gives 6, 100 gives 1,
                  // 50 gives 0.
                  payInfo.setAmount(amount/100);//单位：元
                  // The CP order id is sent both as the order id and as the extra info.
                  payInfo.setExtInfo(info.getCpOrderId());
                  payInfo.setSession(mSession);
                  GWSDK.getInstance().reqeustPay(mContext, payInfo);
               }
            });

         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }



   public void InitSDK() {
      // appId and appKey are read from Gloable.appinfo, which must be filled before init.
      String appId = Gloable.appinfo.get(Gloable.APP_ID);
      String appKey = Gloable.appinfo.get(Gloable.APP_KEY);
      GWSDK.getInstance().initialize(appId, appKey, new ISDKListener() {
         @Override
         public void initResult(int state, String data) {
            if (state == GWSDK.INIT_SUCCESS) {
               // Success reports code 16 with the SDK's data; any other state reports 17 with an
               // empty string.
               mSDKWrapListener.onInitResult(16,data);
            } else {
               mSDKWrapListener.onInitResult(17,"");
            }
         }
         @Override
         public void loginResult(int status, String sessionid) {
            // The result is handled on a new thread, because the failure path sleeps for one
            // second.
            new Thread(new Runnable() {
               @Override
               public void run() {
                  if (status == GWSDK.LOGIN_SUCCESS) { // 登陆成功
                     mUserId = UserInfo.getUID();
                     mSession = UserInfo.getSession();
                     isShowFloat = true;
                     GWSDK.getInstance().showFloat();
                     loginVerify();
                  } else {
                     // 登陆失败时稍后重新拉起登录
                     try {
                        // After a failed login it waits one second and posts login() back to the
                        // main looper, so each failure starts another login attempt with no limit.
                        Thread.sleep(1000);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                           @Override
                           public void run() {
                              login();
                           }
                        });
                     } catch (InterruptedException e) {
                        e.printStackTrace();
                     }
                  }
               }
            }).start();
         }

         @Override
         public void payResult(int state, String message) {
            // The state is appended as a number to the JavaScript call; the message is not used.
            mSDKWrapListener.commonCallback("javascript:" + payCallback + "(" + state + ")");
         }

         @Override
         public void logoutResult(int logoutState, String message) {
            // Only a successful logout is reported, and it is treated as an account switch.
            if(logoutState == GWSDK.LOGOUT_SUCCESS){
               mSDKWrapListener.onSwitchAccount();
            }
         }
      }, false, false);
   }

   public void login(){
      GWSDK.getInstance().login();
   }

   public void loginVerify(){
      synchronized (this) {
         // A TreeMap keeps the keys sorted, giving the signature a stable parameter order; gwsign
         // is computed over every entry already present and added last.
         final TreeMap<String, String> map = new TreeMap<String, String>();
         map.put("session", mSession);
         map.put("uid", mUserId);
         map.put("device", GameUtils.getDeviceID(mContext));
         map.put(Gloable.PLATFORM_OS, "android");
         map.put("auditState", Gloable.appinfo.get("auditState"));
         map.put("packageId", Gloable.appinfo.get("packageId"));
         map.put("subPkgId", Gloable.appinfo.get("subPkgId"));
         // Request time in whole seconds.
         map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
         map.put("gwsign", GameUtils.generateMd5(map, Gloable.appinfo.get("gwSecret")));

         new Thread(new Runnable() {
            @Override
            public void run() {
               String verifyLoginUrl = RequestAddress.verifyLoginUrl + Gloable.appinfo.get("packageId");
               String result = GameUtils.sendPost(verifyLoginUrl, map, 3, "json");
               if (result != null && result.length() > 0) {
                  JSONObject json;
                  try {
                     json = new JSONObject(result);
                     int code = json.getInt("code");
                     // Code 0 means the session was accepted; any other code, or a JSON error,
                     // reports 19 with an empty string.
                     if (code == 0) {
                        JSONObject resultObj = new JSONObject();
                        mGameUserId = json.getString("uid");
                        mGameToken = json.getString("token");
                        mLoginTime = json.getLong("loginTime");
                        mNeedDot = json.getInt("needDot");
                        // The optional fields are read only when their names appear in the raw
                        // response text.
                        if(result.contains("needRealNameAuth")){
                           mNeedRealNameAuth = json.getInt("needRealNameAuth");
                           resultObj.put("needRealNameAuth", mNeedRealNameAuth);
                        }
                        if(result.contains("idNo")){
                           mIdNo = json.getString("idNo");
                           resultObj.put("idNo", mIdNo);
                        }
                        resultObj.put("user_id", mGameUserId);
                        resultObj.put("token", mGameToken);
                        resultObj.put("loginTime", mLoginTime);
                        resultObj.put("needDot", mNeedDot);
                        // Code 18 carries user_id, token, loginTime and needDot plus any optional
                        // fields; the retry counter is reset for the next login.
                        mSDKWrapListener.onLoginResult(18,resultObj.toString());
                        tryTimes = 0;
                     } else {
                        GameUtils.log("登陆验证失败," + result);
                        mSDKWrapListener.onLoginResult(19,"");
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                     GameUtils.log("登录结果Json解析异常," + result);
                     mSDKWrapListener.onLoginResult(19,"");
                  }
               } else {
                  // A null or empty response is retried: tryTimes 0 and 1 wait 500 ms, 2 waits
                  // 1500 ms, and at 3 code 19 is reported and the counter reset, so at most four
                  // requests are sent.
                  if (tryTimes <= 1) {// 网络不好时自动处理断线重连
                     connectDelay = 500;
                  } else if (tryTimes > 1 && tryTimes < 3) {
                     connectDelay = 1500;
                  } else {
                     mSDKWrapListener.onLoginResult(19,"");
                     tryTimes = 0;
                     return;
                  }
                  tryTimes++;
                  new Thread(new Runnable() {
                     @Override
                     public void run() {
                        try {
                           Thread.sleep(connectDelay);
                           // The retry calls loginVerify again, which rebuilds the map with a
                           // fresh time and signature.
                           loginVerify();
                        } catch (InterruptedException e) {
                           e.printStackTrace();
                        }
                     }
                  }).start();
               }
            }
         }).start();
      }
   }

   /**
    * Shared by all verification threads and changed outside the synchronized block.
    */
   int tryTimes = 0;
   int connectDelay = 0;

   public void switchAccount(){
      GWSDK.getInstance().switchAccount();
   }

   public void analysisLogEvent(String data){
      // All seven fields are required even for event types that do not use them; a missing one
      // throws and nothing is reported. Event types other than 2, 6 and 7 are ignored.
      if(data != null && !data.isEmpty() ){
         try {
            JSONObject json = new JSONObject(data);
            int evenType = json.getInt("evenType");
            int serverId = json.getInt("server_id");
            int role_vip = json.getInt("role_vip");
            String role_level = json.getString("role_level");
            String role_id = json.getString("role_id");
            String role_name = json.getString("role_name");
            String createTime = json.getString("createTime");
            switch(evenType){
               case 2: // 角色信息
                  // The VIP level is passed to the SDK as its decimal string.
                  GWSDK.getInstance().onUpdateRoleInfo(serverId, role_id, role_name, role_level, createTime, String.valueOf(role_vip));
                  break;
               case 6: // 角色创建
                  GWSDK.getInstance().onRoleRegister(serverId, role_id, role_name);
                  break;
               case 7: // 角色登录
                  GWSDK.getInstance().onRoleLogin(serverId, role_id, role_name, role_level, createTime);
                  break;
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   public void closeUserCenter(){
      // The floating button stays hidden across later onResume calls until the next successful SDK
      // login sets isShowFloat again.
      isShowFloat = false;
      GWSDK.getInstance().hideFloat();
   }

   public void roleInfo(String json_str){

   }

   @Override
   public void sendEmail(String json_str){
      Log.e("Tag","!!!sendEmail");
      try {
         JSONObject json = new JSONObject(json_str);
         String uri = json.getString("uri");
         // ACTION_SENDTO with a mailto: URI opens only e-mail apps, prefilled with the given
         // address and an empty subject and body.
         Intent intent = new Intent(Intent.ACTION_SENDTO);
         intent.setData(Uri.parse("mailto:"+uri));
         intent.putExtra(Intent.EXTRA_SUBJECT, ""); // 主题
         intent.putExtra(Intent.EXTRA_TEXT, ""); // 正文
         // The activity starts only if one resolves, which avoids ActivityNotFoundException when
         // no mail app is installed.
         if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(intent);
         } else {
            Log.e("Tag", "!!!!!not exists");
         }
      } catch (JSONException e) {
         e.printStackTrace();
         Log.e("Tag", "!!!!!catch");
      }
   }

}
