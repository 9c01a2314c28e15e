/*
 * Holds live external skill requests by request id in a static concurrent map. get and remove
 * ignore null or empty ids, but offer with a null id throws, because ConcurrentHashMap rejects
 * null keys. A clear() sweep drops requests whose updateTs is over two hours old.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.extskill.ExtSkillRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkExtSkillMgr {

    private static final Map<String, ExtSkillRequest> requestId2FlowRequest = new ConcurrentHashMap<>();

    public static void offerRequest(String requestId, ExtSkillRequest extSkillRequest) {
        // A second offer under the same request id replaces the first.
        requestId2FlowRequest.put(requestId, extSkillRequest);
    }

    public static ExtSkillRequest getRequest(String requestId) {
        if (StringUtils.isNotEmpty(requestId)) {
            return requestId2FlowRequest.get(requestId);
        }
        return null;
    }

    public static void removeRequest(String requestId) {
        if (StringUtils.isNotEmpty(requestId)) {
            requestId2FlowRequest.remove(requestId);
        }
    }

    public static void clear() {
        // The key set is a live view, so keys added or removed during the sweep may or may not be
        // visited, and no ConcurrentModificationException is thrown.
        Set<String> requestIds = requestId2FlowRequest.keySet();
        requestIds.forEach(requestId -> {
            ExtSkillRequest teleopRequest = requestId2FlowRequest.get(requestId);
            if (teleopRequest != null) {
                // 2 * 60 * 60 * 1000 = 7,200,000 ms. With sweeps every 10 seconds, a request is
                // dropped between two hours and about two hours ten seconds after its last update.
                if (System.currentTimeMillis() - teleopRequest.getUpdateTs() > 2 * 60 * 60 * 1000) {
                    // Removed only while the map still holds this entry, so one offered anew under
                    // the key meanwhile stays. Only the thread whose remove succeeds logs.
                    if (requestId2FlowRequest.remove(requestId, teleopRequest)) {
                        log.info("AgentSdkExtSkillMgr timeout remove => requestId {}", requestId);
                    }
                }
            }
        });
    }
}
