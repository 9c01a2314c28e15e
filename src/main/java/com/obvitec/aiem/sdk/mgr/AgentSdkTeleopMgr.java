/*
 * Holds teleop requests by teleop id in a static concurrent map. get and remove ignore null or
 * empty ids, while offer with a null id throws. A clear() sweep drops requests not updated for
 * more than two hours.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.teleop.TeleopRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkTeleopMgr {
    private static final Map<String, TeleopRequest> teleopId2FlowRequest = new ConcurrentHashMap<>();

    public static void offerRequest(String teleopId, TeleopRequest teleopRequest) {
        // Offering under an existing teleop id replaces the earlier request.
        teleopId2FlowRequest.put(teleopId, teleopRequest);
    }

    public static TeleopRequest getRequest(String teleopId) {
        if (StringUtils.isNotEmpty(teleopId)) {
            return teleopId2FlowRequest.get(teleopId);
        }
        return null;
    }

    public static void removeRequest(String teleopId) {
        if (StringUtils.isNotEmpty(teleopId)) {
            teleopId2FlowRequest.remove(teleopId);
        }
    }

    public static void clear() {
        Set<String> teleopIds = teleopId2FlowRequest.keySet();
        // Iterates the live key set view, which tolerates concurrent offers and removals without
        // throwing.
        teleopIds.forEach(teleopId -> {
            TeleopRequest teleopRequest = teleopId2FlowRequest.get(teleopId);
            if (teleopRequest != null) {
                // 2 * 60 * 60 * 1000 = 7,200,000 ms. Example: a request last updated at t survives
                // a sweep at t + 1 h 59 min and goes at the first sweep after t + 2 h.
                if (System.currentTimeMillis() - teleopRequest.getUpdateTs() > 2 * 60 * 60 * 1000) {
                    // Removed only while the map still holds this entry, so one offered anew under
                    // the key meanwhile stays. Only the thread whose remove succeeds logs.
                    if (teleopId2FlowRequest.remove(teleopId, teleopRequest)) {
                        log.info("AgentSdkTeleopMgr timeout remove => teleopId {}", teleopId);
                    }
                }
            }
        });
    }
}
