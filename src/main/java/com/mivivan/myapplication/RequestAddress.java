package com.mivivan.myapplication;

/**
 * 游戏服务器地址
 */
public class RequestAddress {
    // 登录校验，后接 packageId
    public static final String verifyLoginUrl = "https://game.csjs.example/api/user/verify/";
    // 游戏订单号
    public static final String cpOrderUrl = "https://game.csjs.example/api/pay/cporder";
}
