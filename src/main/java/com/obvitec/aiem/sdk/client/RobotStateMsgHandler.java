/*
 * Applies a robot-state sync for one agent. It picks a callback from callbackType, then either
 * binds the agent's merged meta and reports it online, or reports it offline and clears its
 * callback type, meta and worker-thread binding. That unbinding is what lets
 * LinkskyClientInboundHandler see the thread go free and drop it from its own set.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentMeta;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.enums.RobotState;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class RobotStateMsgHandler {

    public static void handleRobotStateSync(AgentSdk agentSdk,
                                            LinkskyClient linkskyClient,
                                            String agentId,
                                            JSONObject msg) {
        AgentCallbackType callbackType = AgentCallbackType.of(msg.getString("callbackType"));
        PassiveCallback robotCallback = agentSdk.getRobotCallback(callbackType);
        // With no callback, nothing is bound or unbound, so an offline event for such a type
        // leaves the agent's thread bound.
        if (robotCallback == null) {
            log.error("from agentGw {} handleRobotStateSync => robotCallback is null", agentId);
            return;
        }

        String state = msg.getString("state");
        RobotState robotState = RobotState.of(state);
        // Any state value that does not map to ONLINE takes the offline branch.
        if (robotState == RobotState.ONLINE) {
            JSONObject meta = msg.getJSONObject("meta");
            if (meta == null) {
                meta = new JSONObject();
            }
            boolean keepalive = msg.getBooleanValue("keepalive", false);
            // sdkParams 放前 userParams 放后（后面覆盖前面）
            JSONObject agentMetaRoot = new JSONObject();
            JSONObject sdkParams = meta.getJSONObject("sdkParams");
            if (sdkParams != null) {
                agentMetaRoot.putAll(sdkParams);
            }
            JSONObject userParams = meta.getJSONObject("userParams");
            if (userParams != null) {
                // Example: sdkParams {a:1, b:2} and userParams {b:3} merge to {a:1, b:3}.
                agentMetaRoot.putAll(userParams);
            }
            AgentMeta agentMeta = new AgentMeta(agentMetaRoot);
            // The callback type is rebound on every online event, keepalive or not.
            agentSdk.bindAgentCallbackType(agentId, callbackType);
            if (!keepalive) {
                // 非保活：写入最新 meta 并通知在线
                agentSdk.bindAgentMeta(agentId, agentMeta);
                robotCallback.onRobotOnline(agentId, agentMeta);
            } else {
                // 保活：已有 meta 直接触发，没有则一并绑定
                AgentMeta agentMetaFromSdk = agentSdk.getAgentMeta(agentId);
                if (agentMetaFromSdk == null) {
                    agentSdk.bindAgentMeta(agentId, agentMeta);
                    agentMetaFromSdk = agentMeta;
                }
                // When meta is already stored, the meta in this keepalive message is discarded and
                // the stored one is reported.
                robotCallback.onRobotOnline(agentId, agentMetaFromSdk);
            }
            log.info("from agentGw handleRobotStateSync => agentId: {}, threadName: {}, [onRobotOnline]",
                    agentId, AgentThreadMgr.getThreadNameByAgentId(agentId));
        } else {
            robotCallback.onRobotOffline(agentId);
            agentSdk.unbindAgentCallbackType(agentId);
            agentSdk.unbindAgentMeta(agentId);
            // The thread name is read before unbinding, since the unbind removes the mapping. The
            // thread goes back to the idle pool only when one was bound.
            String threadName = AgentThreadMgr.getThreadNameByAgentId(agentId);
            AgentThreadMgr.unbindThreadNameByAgentId(agentId);
            if (StringUtils.isNotEmpty(threadName)) {
                AgentThreadMgr.returnThread(threadName);
            }
            log.info("from agentGw handleRobotStateSync => agentId: {}, return threadName: {}, [onRobotOffline]",
                    agentId, threadName);
        }
    }
}
