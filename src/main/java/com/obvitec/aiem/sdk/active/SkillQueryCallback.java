package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentParam;

/**
 * A request that cannot be sent reaches onError locally with code 1050, and onResponse is not
 * called.
 */
public abstract class SkillQueryCallback extends ActiveCallback {
    /**
     * 技能查询请求响应
     *
     * @param eventId             请求事件ID，用于关联请求和响应
     * @param agentId             应用ID
     * @param skillName           技能原子名称
     * @param skillResourceParams 技能资源口令（密钥）集合
     */
    public abstract void onResponse(String eventId, String agentId, String skillName, AgentParam skillResourceParams);
    /**
     * 查询失败
     *
     * @param eventId 请求事件ID
     * @param code    错误码
     * @param msg     错误描述信息
     */
    public abstract void onError(String eventId, int code, String msg);
}
