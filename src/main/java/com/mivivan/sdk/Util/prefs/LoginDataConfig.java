/*
 * Saves one login record as a JSON string with account and pwd fields under a single key in
 * SharePrefUtil's preferences file; reading returns that raw JSON text, or an empty string if
 * nothing was saved.
 */
package com.mivivan.sdk.Util.prefs;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginDataConfig extends SharePrefUtil {
    private static final String HK_ACCOUNT = "yxgame_account";

    public static void setloginAccount(Context context, String account, String pwd) {
        JSONObject obj = new JSONObject();
        try{
            obj.put("account", account);
            obj.put("pwd", pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putStringData(context, HK_ACCOUNT, obj.toString());
    }

    public static String getloginAccount(Context context) {
        return getStringData(context, HK_ACCOUNT, "");
    }

    /**
     * Clears the whole shared file, not only the login key.
     */
    public static void clean(Context context) {
        SharePrefUtil.clean(context);
    }
}
