package com.obvitec.aiem.sdk.active;

/**
 * Each keepalive gets a fresh itemId, which tells apart acks on the same pullId.
 */
public abstract class PullStreamKeepaliveCallback extends ActiveCallback {
    /**
     * 拉流保活请求确认
     *
     * @param pullId  拉流id
     * @param itemId  拉流项id
     * @param result  保活请求处理结果，result=0 表示成功，result!=0 表示失败
     * @param message 请求确认描述信息
     */
    public abstract void onKeepaliveRequestAck(String pullId, String itemId, int result, String message);
}
