/*
 * Static readers for the current user's id, session and nickname, each returning the value
 * SDKGlobal.userInfo holds for its key.
 */
package com.mivivan.sdk;

/**
 * 当前登录用户（SDKGlobal.userInfo）
 */
public class UserInfo {
    public static String getUID() {
        return SDKGlobal.userInfo.get(SDKGlobal.USER_ID);
    }

    public static String getSession() {
        return SDKGlobal.userInfo.get(SDKGlobal.SESSION);
    }

    public static String getNickname() {
        return SDKGlobal.userInfo.get(SDKGlobal.NICK_NAME);
    }
}
