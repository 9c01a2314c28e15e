/*
 * Holds skill query callbacks by event id in a static concurrent map. get and remove return
 * nothing or do nothing for null or empty ids, while offer with a null id throws. A clear() sweep
 * removes callbacks idle for over 20 seconds.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.active.SkillQueryCallback;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkSkillMgr {

    private static final Map<String, SkillQueryCallback> eventId2QueryCallback = new ConcurrentHashMap<>();

    public static void offerQueryCallback(String eventId, SkillQueryCallback queryCallback) {
        // One callback per event id; a repeat offer replaces the previous one.
        eventId2QueryCallback.put(eventId, queryCallback);
    }

    public static SkillQueryCallback getQueryCallback(String eventId) {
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
        // The sweep walks a live key view, so concurrent offers and removals neither block it nor
        // make it throw.
        Set<String> eventIds = eventId2QueryCallback.keySet();
        eventIds.forEach(eventId -> {
            SkillQueryCallback queryCallback = eventId2QueryCallback.get(eventId);
            if (queryCallback != null) {
                // 20 * 1000 = 20,000 ms. With 10-second sweeps, a callback untouched since t goes
                // between t + 20 s and about t + 30 s.
                if (System.currentTimeMillis() - queryCallback.getUpdateTs() > 20 * 1000) {
                    queryCallback = eventId2QueryCallback.remove(eventId);
                    // Null here means another remove got the entry first, so nothing is logged.
                    if (queryCallback != null) {
                        log.info("AgentSdkSkillMgr timeout remove => eventId {}", eventId);
                    }
                }
            }
        });
    }
}
