/*
 * A delayed entry tied to one cid and one Netty channel, created through the static build factory.
 */
package com.obvitec.aiem.sdk.delayed;

import io.netty.channel.Channel;

import lombok.Getter;

public final class PingPongDelayed extends AbstractAgentDelayed {

    public static final String PING_PONG_DELAYED = "PING_PONG_DELAYED";

    @Getter
    private String cid;

    @Getter
    private Channel ch;

    private PingPongDelayed(int delayed, String cid, Channel ch) {
        super(delayed);
        this.cid = cid;
        this.ch = ch;
        // Routes its timeouts to the processor registered under PING_PONG_DELAYED.
        putName(PING_PONG_DELAYED);
    }

    public static PingPongDelayed build(int delayed, String cid, Channel ch) {
        return new PingPongDelayed(delayed, cid, ch);
    }
}
