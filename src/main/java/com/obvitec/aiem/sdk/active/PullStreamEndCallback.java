package com.obvitec.aiem.sdk.active;

/**
 * Unlike the flow callbacks, this ack carries no eventId, only the pullId.
 */
public abstract class PullStreamEndCallback extends ActiveCallback {
    /**
     * 拉流结束请求确认
     *
     * @param pullId  拉流ID
     * @param result  拉流执行结果
     * @param message 返回消息
     */
    public abstract void onEndRequestAck(String pullId, int result, String message);
}
