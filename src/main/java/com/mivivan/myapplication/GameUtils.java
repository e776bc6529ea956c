/*
 * Thin game-side layer over SdkUtil for the device id, signing, POST requests and logging.
 * sendPost chooses a JSON or form body, and both paths retry up to count times and return null
 * when every attempt fails.
 */
package com.mivivan.myapplication;

import android.content.Context;

import com.mivivan.myapplication.Util.GWLogUtil;
import com.mivivan.sdk.Util.SdkUtil;

import org.json.JSONObject;

import java.util.Map;

/**
 * 游戏侧工具：设备号、签名、请求游戏服务器、日志
 */
public class GameUtils {
    public static String getDeviceID(Context context) {
        return SdkUtil.getDeviceID();
    }

    public static String generateMd5(Map<String, String> map, String secret) {
        return SdkUtil.generateMd5(map, secret);
    }

    /**
     * POST 到游戏服务器，type 为 "json" 时以 JSON 发送，否则为表单；最多请求 count 次
     */
    public static String sendPost(String url, Map<String, String> map, int count, String type) {
        // Any type other than exactly "json", including null, falls through to the form-encoded
        // request.
        if ("json".equals(type)) {
            return SdkUtil.post(url, new JSONObject(map).toString(), "application/json", count);
        }
        return SdkUtil.sendPost(url, map, count);
    }

    public static void log(String msg) {
        GWLogUtil.e(msg);
    }
}
