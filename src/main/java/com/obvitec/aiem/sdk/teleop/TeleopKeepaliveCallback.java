/*
 * Abstract receiver for the acknowledgement of a teleop keepalive request, carrying an agent id,
 * the timeout set by TeleopRequest.keepalive, and a volatile last-update timestamp.
 */
package com.obvitec.aiem.sdk.teleop;

import lombok.Getter;
import lombok.Setter;

@Getter
public abstract class TeleopKeepaliveCallback {
    private volatile long updateTs = System.currentTimeMillis();
    @Setter
    private String agentId;
    @Setter
    private long timeout;

    public abstract void onKeepaliveAck(String teleopId, String eventId, int code, String msg);

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }
}
