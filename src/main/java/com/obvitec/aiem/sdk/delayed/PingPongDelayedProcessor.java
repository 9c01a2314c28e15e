/*
 * Keeps one PingPongDelayed per cid in a map alongside AgentDelayedPool's queue. offer queues and
 * maps an entry, remove unmaps and dequeues it, and reset re-arms it for its same delay. As the
 * processor named PING_PONG_DELAYED, it receives the pool's timeouts, which here only log the cid.
 */
package com.obvitec.aiem.sdk.delayed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PingPongDelayedProcessor extends AgentDelayedProcessor {

    private Map<String, PingPongDelayed> cid2pingPong = new ConcurrentHashMap<>();

    private PingPongDelayedProcessor() {
        setName(PingPongDelayed.PING_PONG_DELAYED);
    }

    private static final class InstanceHolder {
        private static final PingPongDelayedProcessor instance = new PingPongDelayedProcessor();
    }

    public static PingPongDelayedProcessor getInstance() {
        return PingPongDelayedProcessor.InstanceHolder.instance;
    }

    public PingPongDelayed get(String cid) {
        return cid2pingPong.get(cid);
    }

    public void offer(PingPongDelayed delayed) {
        String cid = delayed.getCid();
        if (log.isInfoEnabled()) {
            log.info("offer => cid = " + cid + ", hashcode = " + delayed.hashCode());
        }
        AgentDelayedPool.getInstance().offer(delayed);
        cid2pingPong.put(cid, delayed);
    }

    public PingPongDelayed remove(String cid) {
        PingPongDelayed pingPong = cid2pingPong.get(cid);
        // When the cid is unknown, returns null and changes nothing.
        if (pingPong == null) {
            return null;
        }
        cid2pingPong.remove(cid);
        AgentDelayedPool.getInstance().remove(pingPong);
        if (log.isInfoEnabled()) {
            log.info("remove => cid = " + cid);
        }
        return pingPong;
    }

    public void reset(PingPongDelayed delayed) {
        // Re-arms from now with the stored delay and queues the entry even if it had already
        // fired; e.g. a delay of 30000 fires 30 s after this call.
        delayed.reset(delayed.takeDelayed());
        delayed.takeComplete().set(false);
        if (log.isDebugEnabled()) {
            log.debug("delayedReset => cid = {}, delayed = {}",delayed.getCid(), delayed.takeDelayed());
        }
    }

    @Override
    public void timeout(AbstractAgentDelayed delayed) {
        PingPongDelayed m = (PingPongDelayed) delayed;
        String cid = m.getCid();
        if (log.isInfoEnabled()) {
            log.info("timeout => cid = " + cid);
        }
    }
}
