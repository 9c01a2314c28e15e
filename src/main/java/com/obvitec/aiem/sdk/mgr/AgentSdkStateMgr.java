/*
 * Holds state query callbacks by event id in a static concurrent map. Null or empty ids make get
 * return null and remove do nothing, but offer with a null id throws. A clear() sweep removes
 * callbacks idle for over 20 seconds.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.active.StateQueryCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkStateMgr {

    private static final Map<String, StateQueryCallback> eventId2QueryCallback = new ConcurrentHashMap<>();

    public static void offerQueryCallback(String eventId, StateQueryCallback queryCallback) {
        // Reusing an event id replaces the callback stored under it.
        eventId2QueryCallback.put(eventId, queryCallback);
    }

    public static StateQueryCallback getQueryCallback(String eventId) {
        if (StringUtils.isNotEmpty(eventId)) {
            return eventId2QueryCallback.get(eventId);
        }
        return null;
    }

    public static void removeQueryCallback(String eventId) {
        if (StringUtils.isNotEmpty(eventId)) {
            eventId2QueryCallback.remove(eventId);
        }
    }

    public static void clear() {
        // Iteration runs over the live key set view and tolerates concurrent changes without
        // throwing.
        Set<String> eventIds = eventId2QueryCallback.keySet();
        eventIds.forEach(eventId -> {
            StateQueryCallback queryCallback = eventId2QueryCallback.get(eventId);
            if (queryCallback != null) {
                // 20,000 ms threshold. Example: last update at t and a sweep at t + 25 s removes
                // the callback, while a sweep at t + 15 s keeps it.
                if (System.currentTimeMillis() - queryCallback.getUpdateTs() > 20 * 1000) {
                    queryCallback = eventId2QueryCallback.remove(eventId);
                    // Logs only when this sweep's remove found the entry still present.
                    if (queryCallback != null) {
                        log.info("AgentSdkStateMgr timeout remove => eventId {}", eventId);
                    }
                }
            }
        });
    }
}
