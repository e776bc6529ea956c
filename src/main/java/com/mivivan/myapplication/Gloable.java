/*
 * Static game configuration, filled once in the static initializer. appinfo holds the app
 * identifiers and the signing secret, debug is a flag, and orders maps game product ids to SDK
 * product ids. CpOrder reads gwSecret from appinfo to sign its order requests.
 */
package com.mivivan.myapplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 游戏配置
 */
public class Gloable {
    public static final String APP_ID = "app_id";
    public static final String APP_KEY = "app_key";
    public static final String PLATFORM_OS = "platform";
    public static boolean debug = false;
    public static HashMap<String, String> appinfo = new HashMap<String, String>();
    // 游戏商品id -> SDK商品id
    public static JSONObject orders = new JSONObject();

    static {
        appinfo.put(APP_ID, "1001");
        appinfo.put(APP_KEY, "b36f87e11fe4ad98");
        appinfo.put("packageId", "1");
        appinfo.put("subPkgId", "0");
        appinfo.put("auditState", "0");
        appinfo.put("gwSecret", "5de98632d384f52f");
        try {
            orders.put("gold_6", "csjs6");
            orders.put("gold_30", "csjs30");
            orders.put("gold_98", "csjs98");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
