/*
 * Four callbacks through which the SDK reports init, login, pay and logout outcomes, each with an
 * int status and a string.
 */
package com.mivivan.sdk.Listener;

/**
 * 游戏接收SDK结果的回调
 */
public interface ISDKListener {
    void initResult(int state, String data);

    void loginResult(int status, String sessionid);

    void payResult(int state, String message);

    void logoutResult(int logoutState, String message);
}
