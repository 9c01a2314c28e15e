package com.obvitec.aiem.sdk.active;

/**
 * <p>
 * 业务流中断回调接口
 * </p>
 */
public abstract class FlowInterruptCallback extends ActiveCallback {
    /**
     * 业务流中断请求响应<p>
     * 注意：此响应表示中断请求已发送确认，但不表示流程已完全中断
     *
     * @param flowId  业务流ID
     * @param eventId 请求事件ID，用于关联请求和响应
     * @param result  结果，0-中断请求发送成功，其他-失败
     * @param message 结果描述信息
     */
    public abstract void onInterruptRequestAck(String flowId, String eventId, int result, String message);
}
