/*
 * Holds AgentSdkResponse objects by event id in a static concurrent map, with no empty-id guard. A
 * null id passed to offer, get or remove throws. A clear() sweep removes responses whose updateTs
 * is over two minutes old.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.passive.AgentSdkResponse;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AgentSdkResponseMgr {

    private static final Map<String, AgentSdkResponse> eventId2Response = new ConcurrentHashMap<>();

    public static void offer(String eventId, AgentSdkResponse response) {
        // A later offer with the same event id overwrites the earlier response.
        eventId2Response.put(eventId, response);
    }

    public static AgentSdkResponse get(String eventId) {
        return eventId2Response.get(eventId);
    }

    public static void remove(String eventId) {
        eventId2Response.remove(eventId);
    }

    public static void clear() {
        Set<String> eventIds = eventId2Response.keySet();
        eventIds.forEach(eventId -> {
            AgentSdkResponse response = eventId2Response.get(eventId);
            if (response != null) {
                // 2 * 60 * 1000 = 120,000 ms. A response last updated at t is removed by the first
                // sweep after t + 120 s.
                if (System.currentTimeMillis() - response.getUpdateTs() > 2 * 60 * 1000) {
                    AgentSdkResponse agentSdkResponse = eventId2Response.remove(eventId);
                    // The null check means only a sweep that actually removed the entry logs it.
                    if (agentSdkResponse != null) {
                        log.info("AgentSdkResponseMgr timeout remove => eventId {}", eventId);
                    }
                }
            }
        });
    }
}
