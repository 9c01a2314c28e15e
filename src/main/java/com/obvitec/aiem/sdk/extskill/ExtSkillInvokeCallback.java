/*
 * Abstract receiver for one external skill invocation. Subclasses handle the acknowledgement, the
 * state updates and the final result, each keyed by agent, request and event ids. Shared fields
 * hold the agent id, the timeout and a last-touched time.
 */
package com.obvitec.aiem.sdk.extskill;

import com.obvitec.aiem.sdk.AgentParam;

import lombok.Getter;
import lombok.Setter;

@Getter
public abstract class ExtSkillInvokeCallback {

    /**
     * Creation time until updateTs() refreshes it. It is volatile, so another thread reading it
     * sees the latest touch.
     */
    private volatile long updateTs = System.currentTimeMillis();

    @Setter
    private String agentId;

    @Setter
    private long timeout;

    public abstract void onInvokeAck(String agentId, String requestId, String eventId, int code, String message);

    public abstract void onState(String agentId, String requestId, String eventId, String status, String message);

    public abstract void onInvokeResult(String agentId, String requestId, String eventId, int code, String message, AgentParam output);

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }
}
