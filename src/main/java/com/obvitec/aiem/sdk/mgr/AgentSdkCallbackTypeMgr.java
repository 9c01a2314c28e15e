/*
 * Keeps a static concurrent map from app id to a copy-on-write set of callback type strings. The
 * set is created on the first offer for an app, and repeated offers of the same type keep a single
 * entry.
 */
package com.obvitec.aiem.sdk.mgr;

import com.obvitec.aiem.sdk.enums.AgentCallbackType;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 记录每个应用监听的回调
 */
public final class AgentSdkCallbackTypeMgr {
    private static final Map<String, Set<String>> appId2callbackTypeSet = new ConcurrentHashMap<>();

    public static void offer(String appId, AgentCallbackType callbackType) {
        Set<String> callbackTypes = appId2callbackTypeSet.computeIfAbsent(appId, k -> new CopyOnWriteArraySet<>());
        callbackTypes.add(callbackType.getCallbackType());
    }

    /**
     * Returns the live set, or null for an app never offered or since removed.
     */
    public static Set<String> get(String appId) {
        return appId2callbackTypeSet.get(appId);
    }

    public static void remove(String appId) {
        // Drops every callback type registered for the app in one step.
        appId2callbackTypeSet.remove(appId);
    }
}
