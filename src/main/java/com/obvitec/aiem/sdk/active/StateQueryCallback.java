package com.obvitec.aiem.sdk.active;

import java.util.Map;

public abstract class StateQueryCallback extends ActiveCallback {
    /**
     * 状态查询请求响应
     *
     * @param eventId   请求事件ID
     * @param retMap    状态数据
     */
    public abstract void onResponse(String eventId, Map<String, Object> retMap);

    /**
     * 查询失败
     *
     * @param eventId 请求事件ID
     * @param code    错误码
     * @param msg     错误描述信息
     */
    public abstract void onError(String eventId, int code, String msg);
}
