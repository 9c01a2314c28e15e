/*
 * Sends a skill resource query for one agent and skill name and returns the generated eventId. The
 * callback is registered with AgentSdkSkillMgr under that eventId before sending, so a response
 * can be routed to it. If the client is null or closed, onError fires with code 1050 and the
 * registration is removed again.
 */
package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.obvitec.aiem.sdk.mgr.AgentSdkSkillMgr;
import com.alibaba.fastjson2.JSONObject;

/**
 * <p>
 * 技能资源口令查询请求类
 * </p>
 *
 */
public class SkillQueryRequest extends ActiveRequest {

    public SkillQueryRequest(AgentSdk agentSdk) {
        super(agentSdk);
    }

    /**
     * @param linkskyClient 连接客户端
     * @param skillName     技能口令名称（skillAtomName）
     * @param queryCallback 查询回调
     * @param timeout       请求超时时间(ms)
     */
    public String querySkill(LinkskyClient linkskyClient, String agentId, String skillName,
                             SkillQueryCallback queryCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        // The timeout, floored at 50 ms, and the agent ID are stored on the callback for whoever
        // later handles it.
        queryCallback.setTimeout(timeout);
        queryCallback.setAgentId(agentId);
        JSONObject queryReq = new JSONObject();
        queryReq.put("type", AgentEventType.AGENTSDK_SKILL_QUERY_REQUEST.getEventType());
        queryReq.put("agentId", agentId);
        queryReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        queryReq.put("skillName", skillName);
        // A new eventId is generated per query, so concurrent queries each get their own registry
        // entry.
        String eventId = IdGenerator.generateEventId();
        queryReq.put("eventId", eventId);
        // 保存回调，收到query指令时通知
        AgentSdkSkillMgr.offerQueryCallback(eventId, queryCallback);
        String queryReqStr = queryReq.toJSONString();
        // Both failure branches call onError before removing the registration.
        if (linkskyClient != null) {
            if (!linkskyClient.isClosed()) {
                linkskyClient.sendText(agentId, eventId, queryReqStr, queryReqStr);
            } else {
                queryCallback.onError(eventId, 1050, "linkskyClient is closed");
                AgentSdkSkillMgr.removeQueryCallback(eventId);
            }
        } else {
            queryCallback.onError(eventId, 1050, "linkskyClient is null");
            AgentSdkSkillMgr.removeQueryCallback(eventId);
        }
        // The eventId is returned even when sending failed and onError has already run.
        return eventId;
    }
}
