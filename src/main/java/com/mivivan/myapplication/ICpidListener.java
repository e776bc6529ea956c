/*
 * Receives the PayInfo once CpOrder has set its cpOrderId; it is called on CpOrder's worker
 * thread.
 */
package com.mivivan.myapplication;

/**
 * 游戏服务器订单号返回
 */
public interface ICpidListener {
    void onGetCpid(PayInfo info);
}
