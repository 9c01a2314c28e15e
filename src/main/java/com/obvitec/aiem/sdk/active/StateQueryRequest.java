/*
 * Sends a state query for a list of state names and routes the answer through AgentSdkStateMgr.
 * The callback is registered under a fresh eventId before sending. When the client is null or
 * closed, onError is called with code 1050 and the entry is removed. Unlike the skill query, the
 * eventId is not returned, so the caller sees it only through the callback.
 */
package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.obvitec.aiem.sdk.mgr.AgentSdkStateMgr;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

/**
 * <p>
 * 状态查询请求类
 * </p>
 *
 */
public class StateQueryRequest extends ActiveRequest {
    public StateQueryRequest(AgentSdk agentSdk) {
        super(agentSdk);
    }

    /**
     * @param linkskyClient   连接客户端
     * @param stateQueryCallback 查询回调
     * @param timeout         请求超时时间(ms)
     */
    public void queryState(LinkskyClient linkskyClient, String agentId, List<String> stateNames,
                             StateQueryCallback stateQueryCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        // The timeout is raised to at least 50 ms and stored on the callback together with the
        // agent ID.
        stateQueryCallback.setTimeout(timeout);
        stateQueryCallback.setAgentId(agentId);
        JSONObject queryStateReq = new JSONObject();
        queryStateReq.put("type", AgentEventType.AGENTSDK_STATE_QUERY_REQUEST.getEventType());
        queryStateReq.put("agentId", agentId);
        queryStateReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        String eventId = IdGenerator.generateEventId();
        queryStateReq.put("eventId", eventId);
        // fastjson2 serialises the list as a JSON array, for example ["a","b"].
        queryStateReq.put("stateNames", stateNames);
        // 保存回调，收到query指令时通知
        AgentSdkStateMgr.offerQueryCallback(eventId, stateQueryCallback);
        String queryStateReqStr = queryStateReq.toJSONString();
        // The registration made just above is removed on both failure paths, so only sent queries
        // stay registered.
        if (linkskyClient != null) {
            if (!linkskyClient.isClosed()) {
                linkskyClient.sendText(agentId, eventId, queryStateReqStr, queryStateReqStr);
            } else {
                stateQueryCallback.onError(eventId, 1050, "linkskyClient is closed");
                AgentSdkStateMgr.removeQueryCallback(eventId);
            }
        } else {
            stateQueryCallback.onError(eventId, 1050, "linkskyClient is null");
            AgentSdkStateMgr.removeQueryCallback(eventId);
        }
    }
}
