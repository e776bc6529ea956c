/*
 * Reports game events to the Toutiao TeaAgent/EventUtils analytics library. init reads appName,
 * channel and aid from the app meta-data and starts TeaAgent only when all three are valid.
 * registAccount, purchase and levelAchieved parse their data argument as a JSON object and forward
 * fields to EventUtils, while the other callbacks do nothing.
 */
package com.mivivan.sdk.Datastatistic;

import android.app.Application;
import android.content.Context;

import com.mivivan.sdk.Util.SdkUtil;
import com.ss.android.common.applog.TeaAgent;
import com.ss.android.common.applog.TeaConfigBuilder;
import com.ss.android.common.lib.EventUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Toutiao implements IDataStatistic {
    /**
     * Set only by init; no other method reads it.
     */
    Context mContext = null;

    @Override
    public void init(Context context) {
        mContext = context;
        String appName = null;
        String channel = null;
        // A value that is not a String is ignored and leaves appName null, which later blocks
        // initialization.
        Object o = SdkUtil.readMetaDataFromApplication(mContext,"appName");
        if (o instanceof String) {
            appName = (String) o;
        }
        o = SdkUtil.readMetaDataFromApplication(mContext,"channel");
        if (o instanceof String) {
            channel = (String) o;
        }
        // Zero doubles as the not-configured marker, so a configured aid of 0 is treated as
        // missing.
        int aid = 0;
        o = SdkUtil.readMetaDataFromApplication(mContext,"aid");
        if (o instanceof Integer)
        {
            aid = (Integer) o;
        }
        // If any value is absent or of the wrong type, only a log line is written and TeaAgent is
        // never initialized; no exception reaches the caller.
        if (channel == null || appName == null || aid == 0)
        {
            SdkUtil.LogInfo("头条channel appName  aid未在manifest里配置，或者配置不合法");
        }
        else {
            // Exceptions thrown while building the config or starting TeaAgent are logged and
            // swallowed.
            try {
                TeaAgent.setDebug(false);
                TeaAgent.init(TeaConfigBuilder.create(mContext).setAppName(appName)
                        .setChannel(channel)
                        .setAid(aid)
                        .createTeaConfig());
            }catch(Exception e){
                SdkUtil.LogErr(e.toString());
            }
        }
    }

    @Override
    public void onPause(Context context) {

    }

    @Override
    public void onResume(Context context) {

    }





    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onStope(Context context) {

    }

    @Override
    public void onCreate(Context context) {

    }

    @Override
    public void onDestroy(Context context) {

    }

    @Override
    public void registAccount(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            //注册结果
            String result = jsonObject.getString("isSuccess");
            //注册方式
            String method = jsonObject.getString("method");
            // Only the exact string "1" counts as success, so "0" or "true" report a failed
            // registration. A missing key or invalid JSON throws, and the exception is logged
            // instead of reported.
            EventUtils.setRegister(method, result.equals("1"));
        } catch (Exception e) {
            SdkUtil.LogErr(e.toString());
        }
    }

    @Override
    public void enter(Context context, String data) {

    }

    @Override
    public void purchase(Context context,String data) {
        try {
            // Every key read below is required: getString throws JSONException for a missing one,
            // and a non-numeric product_num or pay_amount throws NumberFormatException; either is
            // printed, and nothing is reported.
            JSONObject jsonObject = new JSONObject(data);
            //产品id
            String productId = jsonObject.getString("product_id");
            //产品名称
            String productName = jsonObject.getString("product_name");
            //支付渠道
            String channel = jsonObject.getString("pay_channel");
            //货币类型
            String currency = jsonObject.getString("currency");
            //支付状态
            boolean isSuccess = jsonObject.getString("pay_status").equals("1");
            //支付数量，只做解析，上报时固定为1
            if(jsonObject.getString("product_num")!=null) {
                // The parsed value is discarded; a non-numeric product_num is caught below.
                Integer.valueOf(jsonObject.getString("product_num"));
            }
            //支付金额
            String total = jsonObject.getString("pay_amount");
            if(total == null){
                return;
            }
            // Reports quantity 1 and the amount as a whole integer, so "6" and "6.00" both report 6.
            EventUtils.setPurchase(null, productName, productId, 1, channel, currency, isSuccess, Double.valueOf(total).intValue());
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
    }


    @Override
    public DataType getType() {
        // Returns null rather than DataType.Toutiao.
        return null;
    }

    @Override
    public void spendCredits(Context context, String data) {

    }

    @Override
    public void tutorialComplete(Context context, String data) {

    }

    @Override
    public void levelAchieved(Context context, String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            // getString also accepts a numeric role_level by converting it to text. Any parse
            // failure skips the report and is printed.
            EventUtils.setUpdateLevel(Integer.valueOf(jsonObject.getString("role_level")));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void passCheckpoint(Context context, String data) {

    }

    @Override
    public void sevendayLoginReward(Context context, String data) {

    }

    @Override
    public void activeValue(Context context, String data) {

    }

    @Override
    public void continuousLandingReward(Context context, String data) {

    }

    @Override
    public void firstChargeReward(Context context, String data) {

    }

    @Override
    public void achieve(Context context, String data) {

    }

    @Override
    public void applicationOnCreate(Application application) {

    }
}
