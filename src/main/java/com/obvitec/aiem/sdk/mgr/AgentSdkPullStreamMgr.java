/*
 * Holds pull stream requests by pull id in a static concurrent map. get and remove skip null or
 * empty ids, while offer with a null id throws. A clear() sweep drops requests not updated for
 * over a minute.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.active.PullStreamRequest;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public final class AgentSdkPullStreamMgr {

    private static final Map<String, PullStreamRequest> pullId2PullRequest = new ConcurrentHashMap<>();

    public static void offerRequest(String pullId, PullStreamRequest flowRequest) {
        // Offering again under an existing pull id replaces the earlier request.
        pullId2PullRequest.put(pullId, flowRequest);
    }

    public static PullStreamRequest getRequest(String pullId) {
        if (StringUtils.isNotEmpty(pullId)) {
            return pullId2PullRequest.get(pullId);
        }
        return null;
    }

    public static void removeRequest(String pullId) {
        if (StringUtils.isNotEmpty(pullId)) {
            pullId2PullRequest.remove(pullId);
        }
    }

    public static void clear() {
        // The lambda names keys eventId, but they are the pull ids used as map keys.
        Set<String> eventIds = pullId2PullRequest.keySet();
        eventIds.forEach(eventId -> {
            PullStreamRequest pullStreamRequest = pullId2PullRequest.get(eventId);
            if (pullStreamRequest != null) {
                // 60 * 1000 = 60,000 ms. Example: last update at t, then a sweep at t + 61 s
                // removes the request, while one at t + 55 s keeps it.
                if (System.currentTimeMillis() - pullStreamRequest.getUpdateTs() > 60 * 1000) {
                    // Removed only while the map still holds this entry, so one offered anew under
                    // the key meanwhile stays. Only the thread whose remove succeeds logs.
                    if (pullId2PullRequest.remove(eventId, pullStreamRequest)) {
                        log.info("AgentSdkPullStreamMgr timeout remove => eventId {}", eventId);
                    }
                }
            }
        });
    }
}
