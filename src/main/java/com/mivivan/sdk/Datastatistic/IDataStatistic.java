/*
 * Defines the contract every statistics backend implements: an init step, activity lifecycle hooks
 * and game event callbacks. Each event callback takes a Context plus a data string whose format
 * each implementation parses itself.
 */
package com.mivivan.sdk.Datastatistic;

import android.app.Application;
import android.content.Context;

/**
 * 数据统计模块
 * 用于数据统计模块的接口
 */
public interface IDataStatistic {
    /**
     * The implementations shown here return null instead of a constant, so callers cannot rely on
     * this to identify the backend.
     */
    DataType getType();
    /**
     * In Toutiao this must run before events are reported, because it stores the Context and
     * starts the reporting agent.
     */
    void init(Context context);
    void onPause(Context context);
    void onResume(Context context);
    void onStart(Context context);
    void onStope(Context context);
    void onCreate(Context context);
    void onDestroy(Context context);
    /**
     * Toutiao parses data as a JSON object with isSuccess and method keys, where "1" means
     * success.
     */
    void registAccount(Context context,String data);
    void enter(Context context,String data);
    void purchase(Context context,String data);
    void spendCredits(Context context, String data);

    /**
     * 用户通过新手引导教程，开始真正游戏流程（进入第1关）
     * @param context
     * @param data
     */
    void tutorialComplete(Context context, String data);

    /**
     * 角色升级
     * @param context
     * @param data
     */
    void levelAchieved(Context context, String data);

    /**
     * 完成特定关卡
     * @param context 
     * @param data
     */
    void passCheckpoint(Context context, String data);

    /**
     * 签到奖励
     *
     * @param context
     * @param data
     */
    void sevendayLoginReward(Context context, String data);

    /**
     * 活跃度激活奖励
     *
     * @param context
     * @param data
     */
    void activeValue(Context context, String data);

    /**
     * 连续登录奖励
     *
     * @param context
     * @param data
     */
    void continuousLandingReward(Context context, String data);

    /**
     * 首充奖励
     *
     * @param context
     * @param data
     */
    void firstChargeReward(Context context, String data);

    /**
     * 达成成就节点后打点
     * @param context
     * @param data
     */
    void achieve(Context context,String data);

    /**
     * application的OnCreate方法调用
     * @param application
     */
    void applicationOnCreate(Application application);
}
