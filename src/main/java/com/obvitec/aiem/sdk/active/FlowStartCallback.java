package com.obvitec.aiem.sdk.active;

/**
 * A start yields two acks: onStartRequestAck answers the start request and onStartExecuteAck its
 * execution; in both, result 0 means success.
 */
public abstract class FlowStartCallback extends ActiveCallback {
    /**
     * 流程启动请求确认
     *
     * @param flowId  流程id
     * @param eventId 流程事件id
     * @param result  流程启动请求处理结果，result=0 表示成功，result!=0 表示失败
     * @param message 请求确认描述信息
     */
    public abstract void onStartRequestAck(String flowId, String eventId, int result, String message);

    /**
     * 流程启动开始执行请求确认
     *
     * @param flowId  流程id
     * @param eventId 流程事件id
     * @param result  流程启动执行请求处理结果，result=0 表示成功，result!=0 表示失败
     * @param message 请求确认描述信息
     */
    public abstract void onStartExecuteAck(String flowId, String eventId, int result, String message);
}
