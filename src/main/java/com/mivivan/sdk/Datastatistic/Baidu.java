/*
 * Implements the statistics interface with every callback left empty, so events routed to it are
 * accepted and dropped without any reporting.
 */
package com.mivivan.sdk.Datastatistic;

import android.app.Application;
import android.content.Context;

/**
 * Holds no state, so no init call is needed before use, and calling its methods in any order has
 * no effect.
 */
public class Baidu implements IDataStatistic {


    @Override
    public void spendCredits(Context context, String data) {

    }


    @Override
    public void init(Context context) {

    }

    @Override
    public DataType getType() {
        // Returns null rather than a DataType; the DataType enum lists only Toutiao, so no
        // constant maps back to this class.
        return null;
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

    }

    @Override
    public void enter(Context context, String data) {

    }

    @Override
    public void purchase(Context context,String data) {

    }

    @Override
    public void achieve(Context context, String data) {

    }

    @Override
    public void tutorialComplete(Context context, String data) {

    }

    @Override
    public void levelAchieved(Context context, String data) {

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

    /**
     * Left empty, so application start-up does nothing for this implementation either.
     */
    @Override
    public void applicationOnCreate(Application application) {

    }
}
