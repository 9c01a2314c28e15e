/*
 * Abstract receiver for one external skill query result, with an agent id, a timeout and a
 * volatile last-touched time refreshed by updateTs().
 */
package com.obvitec.aiem.sdk.extskill;

import com.obvitec.aiem.sdk.AgentParam;

import lombok.Getter;
import lombok.Setter;

@Getter
public abstract class ExtSkillQueryCallback {

    private volatile long updateTs = System.currentTimeMillis();

    @Setter
    private String agentId;

    @Setter
    private long timeout;

    /**
     * The output may be null: ExtSkillRequest passes null along with code 1000 when the connection
     * is closed.
     */
    public abstract void onQueryResult(String agentId, String requestId, String eventId, int code, String message, AgentParam output);

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }
}
