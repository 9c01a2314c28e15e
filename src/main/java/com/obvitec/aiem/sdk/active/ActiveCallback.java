/*
 * Base for request callbacks. It holds the agent ID, a timeout and a millisecond timestamp that is
 * set on creation and refreshed by updateTs.
 */
package com.obvitec.aiem.sdk.active;

import lombok.Getter;
import lombok.Setter;

public abstract class ActiveCallback {
    @Getter
    private volatile long updateTs;
    @Getter
    @Setter
    private String agentId;
    @Getter
    @Setter
    private long timeout;

    public ActiveCallback() {
        // 记录创建时间戳
        this.updateTs = System.currentTimeMillis();
    }

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }
}
