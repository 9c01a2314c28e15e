package com.obvitec.aiem.sdk.active;

/**
 * <p>
 * 业务流任务回调接口
 * </p>
 *
 */
public abstract class FlowTaskCallback extends ActiveCallback {

    /**
     * 原子任务调用请求响应<p>
     * 注意：此响应表示任务请求已发送确认，但不表示任务已完成执行
     *
     * @param flowId  业务流ID
     * @param eventId 请求事件ID，用于关联请求和响应
     * @param result  结果，0-任务请求发送成功，其他-失败
     * @param message 结果描述信息
     */
    public abstract void onTaskRequestAck(String flowId, String eventId, int result, String message);

    /**
     * 原子任务执行结果响应<p>
     * 注意：此响应表示任务已执行完成，包括成功或失败的结果
     *
     * @param flowId  业务流ID
     * @param eventId 请求事件ID，用于关联请求和响应
     * @param result  结果，0-任务成功，其他-失败
     * @param message 结果描述信息
     */
    public abstract void onTaskExecuteAck(String flowId, String eventId, int result, String message);
}
