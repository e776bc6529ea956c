package com.mivivan.myapplication;

/**
 * 游戏接收 SdkWrap 结果的回调
 * onInitResult: 16 成功, 17 失败; onLoginResult: 18 成功, 19 失败
 */
public interface ISDKWrapListener {
    void onInitResult(int code, String data);

    void onLoginResult(int code, String data);

    void onSwitchAccount();

    void commonCallback(String js);
}
