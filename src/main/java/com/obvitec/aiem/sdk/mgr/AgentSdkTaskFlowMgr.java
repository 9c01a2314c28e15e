/*
 * Holds task flow requests by flow id in a static concurrent map. get and remove skip null or
 * empty flow ids, while offer with a null id throws. A clear() sweep drops requests whose updateTs
 * is more than two hours old.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.active.TaskFlowRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkTaskFlowMgr {

    private static final Map<String, TaskFlowRequest> flowId2FlowRequest = new ConcurrentHashMap<>();

    public static void offerRequest(String flowId, TaskFlowRequest flowRequest) {
        // A later offer with the same flow id replaces the stored request.
        flowId2FlowRequest.put(flowId, flowRequest);
    }

    public static TaskFlowRequest getRequest(String flowId) {
        if (StringUtils.isNotEmpty(flowId)) {
            return flowId2FlowRequest.get(flowId);
        }
        return null;
    }

    public static void removeRequest(String flowId) {
        if (StringUtils.isNotEmpty(flowId)) {
            flowId2FlowRequest.remove(flowId);
        }
    }

    public static void clear() {
        // Walks a live key set view, so flows offered or removed mid-sweep cause no
        // ConcurrentModificationException.
        Set<String> flowIds = flowId2FlowRequest.keySet();
        flowIds.forEach(flowId -> {
            TaskFlowRequest taskFlowRequest = flowId2FlowRequest.get(flowId);
            if (taskFlowRequest != null) {
                // 7,200,000 ms, which is two hours. A flow last updated at t is dropped by the
                // first 10-second sweep after t + 2 h.
                if (System.currentTimeMillis() - taskFlowRequest.getUpdateTs() > 2 * 60 * 60 * 1000) {
                    // Removed only while the map still holds this entry, so one offered anew under
                    // the key meanwhile stays. Only the thread whose remove succeeds logs.
                    if (flowId2FlowRequest.remove(flowId, taskFlowRequest)) {
                        log.info("AgentSdkTaskFlowMgr timeout remove => flowId {}", flowId);
                    }
                }
            }
        });
    }
}
