/*
 * Builds a signed order request from a PayInfo and posts it as JSON to the game server on a new
 * thread. When the reply carries code 0, it stores the returned order id into that same PayInfo
 * and passes it to the listener. The signature covers every other field plus the current Unix time
 * in seconds, keyed by gwSecret from Gloable.appinfo.
 */
package com.mivivan.myapplication;

import org.json.JSONObject;

import java.util.TreeMap;

/**
 * 向游戏服务器申请订单号
 */
public class CpOrder {
    public void requestCpid(final PayInfo info, final ICpidListener listener) {
        final TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("userId", info.getUserId());
        map.put("gameToken", info.getGameToken());
        map.put("loginTime", info.getLoginTime());
        map.put("productId", info.getProductId());
        map.put("productName", info.getProductName());
        map.put("amount", String.valueOf(info.getAmount()));
        map.put("moneyType", info.getMoneyType());
        map.put("serverId", String.valueOf(info.getServerId()));
        map.put("roleId", info.getRoleId());
        map.put("roleLevel", String.valueOf(info.getRoleLevel()));
        map.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        // Signs the eleven entries above; gwsign is added only afterwards, so it is not part of
        // its own input, and generateMd5 re-sorts keys and skips null values.
        map.put("gwsign", GameUtils.generateMd5(map, Gloable.appinfo.get("gwSecret")));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Makes up to 3 attempts. A null or non-JSON result ends in the catch, so the
                // failure log below runs.
                String result = GameUtils.sendPost(RequestAddress.cpOrderUrl, map, 3, "json");
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.getInt("code") == 0) {
                        info.setCpOrderId(json.getString("orderId"));
                        // The listener is called on this worker thread, not the UI thread.
                        listener.onGetCpid(info);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameUtils.log("订单号获取失败," + result);
            }
        }).start();
    }
}
