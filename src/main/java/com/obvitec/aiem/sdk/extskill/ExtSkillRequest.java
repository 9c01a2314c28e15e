/*
 * Sends external skill query and invoke messages for one agent and request id over a
 * LinkskyClient. Each call raises the timeout to at least 50 ms, stores it on the callback, keeps
 * that callback and builds a JSON message under a freshly generated event id. It then sends the
 * message and returns the event id. The client must be set before query or invoke, because sendMsg
 * dereferences it. When the client is closed, nothing is sent and the stored callback is told at
 * once with code 1000.
 */
package com.obvitec.aiem.sdk.extskill;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.alibaba.fastjson2.JSONObject;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Getter
@Slf4j
public class ExtSkillRequest {
    private final AgentSdk agentSdk;

    private final String agentId;

    private final String requestId;

    /**
     * Set at construction. query() refreshes it, but invoke() does not.
     */
    private volatile long updateTs;

    @Setter
    private LinkskyClient linkskyClient;

    private ExtSkillQueryCallback queryCallback;

    private ExtSkillInvokeCallback invokeCallback;

    public ExtSkillRequest(AgentSdk agentSdk, String agentId, String requestId) {
        this.agentSdk = agentSdk;
        this.agentId = agentId;
        this.requestId = requestId;
        this.updateTs = System.currentTimeMillis();
    }

    public String query(ExtSkillQueryCallback queryCallback, long timeout) {
        // Example: a timeout of 10 becomes 50, while 50 or more passes unchanged.
        if (timeout < 50) {
            timeout = 50;
        }
        queryCallback.setTimeout(timeout);
        // Stored before sending, because sendMsg calls this callback straight away if the
        // connection is closed.
        this.queryCallback = queryCallback;
        String eventId = IdGenerator.generateEventId();
        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_EXT_SKILL_QUERY, eventId);
        msg.put("agentMode", AgentPolicy.EXT_SKILL.getPolicy());
        msg.put("requestId", requestId);
        this.sendMsg(msg, eventId, "query");
        // Refreshed only after sendMsg returns, including when the send was skipped on a closed
        // client.
        this.updateTs();
        return eventId;
    }

    public String invoke(String extSkillId, AgentParam input, ExtSkillInvokeCallback invokeCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        // Clamped to the same 50 ms floor as query(). A null callback throws here, before anything
        // is sent.
        invokeCallback.setTimeout(timeout);
        this.invokeCallback = invokeCallback;
        String eventId = IdGenerator.generateEventId();
        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_EXT_SKILL_INVOKE, eventId);
        msg.put("agentMode", AgentPolicy.EXT_SKILL.getPolicy());
        msg.put("requestId", requestId);
        msg.put("extSkillId", extSkillId);
        // The input must not be null. Only its ext param goes into the message.
        msg.put("input", input.getExtParam());
        this.sendMsg(msg, eventId, "invoke");
        return eventId;
    }

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }


    /**
     * Fills in the type, agentId and eventId fields shared by both messages. Callers then add the
     * request-specific fields.
     */
    private JSONObject buildMsg(AgentEventType eventType, String eventId) {
        JSONObject msg = new JSONObject();
        msg.put("type", eventType.getEventType());
        msg.put("agentId", agentId);
        msg.put("eventId", eventId);
        return msg;
    }


    /**
     * The tag chooses which stored callback hears about a closed connection. A tag other than
     * "query" or "invoke" only logs.
     */
    private void sendMsg(JSONObject msg, String eventId, String tag) {
        String extSkillRequestText = msg.toJSONString();
        if (!this.linkskyClient.isClosed()) {
            this.linkskyClient.sendText(this.agentId, eventId, extSkillRequestText, extSkillRequestText);
        } else {
            log.error("ExtSkillRequest {} => linkskyClient is closed, requestId {}, agentId {}, eventId {}", tag, this.requestId, this.agentId, eventId);
            if ("query".equals(tag)) {
                // A query fails through onQueryResult with code 1000 and no output.
                this.queryCallback.onQueryResult(this.agentId, this.requestId, eventId, 1000, "Agentsdk connection is closed", null);
            } else if ("invoke".equals(tag)) {
                // An invoke fails at the acknowledgement stage through onInvokeAck, so
                // onInvokeResult is not called from here.
                this.invokeCallback.onInvokeAck(this.agentId, this.requestId, eventId, 1000, "Agentsdk connection is closed");
            }
        }
    }
}
