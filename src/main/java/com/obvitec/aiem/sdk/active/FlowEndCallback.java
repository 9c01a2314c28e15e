package com.obvitec.aiem.sdk.active;

/**
 * <p>
 * 业务流结束回调接口
 * </p>
 */
public abstract class FlowEndCallback extends ActiveCallback {
    /**
     * 业务流结束请求响应<p>
     * 注意：此响应表示结束请求已发送确认，但不表示流程已完全结束
     *
     * @param flowId  业务流ID
     * @param eventId 请求事件ID，用于关联请求和响应
     * @param result  结果，0-结束请求发送成功，其他-失败
     * @param message 结果描述信息
     */
    public abstract void onEndRequestAck(String flowId, String eventId, int result, String message);
}
