/*
 * Base for outgoing requests. It keeps the AgentSdk it was built with and a millisecond timestamp
 * that each subclass refreshes after a send attempt.
 */
package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;

import lombok.Getter;

public abstract class ActiveRequest {
    @Getter
    protected final AgentSdk agentSdk;
    @Getter
    private volatile long updateTs;

    public ActiveRequest(AgentSdk agentSdk) {
        this.agentSdk = agentSdk;
        // 记录创建时间戳
        this.updateTs = System.currentTimeMillis();
    }

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }
}
