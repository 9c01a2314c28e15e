/*
 * Base for timed entries held in AgentDelayedPool's DelayQueue. Each entry stores a delay in
 * milliseconds and an absolute end time, reports the time left, and orders by that time so the
 * soonest expiry heads the queue. reset and update move the end time by taking the entry out of
 * the pool and putting it back. The complete flag marks an entry whose timeout has been
 * dispatched.
 */
package com.obvitec.aiem.sdk.delayed;

import com.alibaba.fastjson2.JSONObject;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractAgentDelayed implements Delayed {

    private int delayed;
    protected AtomicLong endTime = new AtomicLong(System.currentTimeMillis());
    private String name;
    protected JSONObject attrs = new JSONObject();
    private final AtomicBoolean complete = new AtomicBoolean(false);

    protected AbstractAgentDelayed(int delayed) {
        this.delayed = delayed;
        endTime.set(System.currentTimeMillis() + delayed);
    }

    @Override
    public long getDelay(TimeUnit timeUnit) {

        // The result turns zero or negative once the entry expires, which is when
        // DelayQueue.take() releases it; e.g. a 5000 ms delay read in SECONDS 1 ms after
        // construction leaves 4999 ms, which truncates to 4.
        return timeUnit.convert(endTime.get() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed o) {

        if (getDelay(TimeUnit.MILLISECONDS) < o.getDelay(TimeUnit.MILLISECONDS)) {
            return -1;
        } else if (getDelay(TimeUnit.MILLISECONDS) > o.getDelay(TimeUnit.MILLISECONDS)) {
            return 1;
        }
        return 0;
    }

    public long takeEndTime() {
        return endTime.get();
    }

    public int takeDelayed() {
        return delayed;
    }

    /**
     * Unlike update, this always queues the entry and clears complete, so it re-arms even one that
     * has already fired.
     */
    public void reset(int delayed) {
        // A DelayQueue does not reorder an entry whose end time changes in place, so the entry is
        // removed before the change and re-added after it.
        AgentDelayedPool.getInstance().remove(this);
        complete.set(false);
        this.delayed = delayed;
        endTime.set(System.currentTimeMillis() + delayed);
        AgentDelayedPool.getInstance().add(this);
    }

    public void update(int delayed) {
        synchronized (this) {
            // An entry that has already fired is left as is, and only an entry that was still
            // queued is put back, so update never arms an entry that was not waiting.
            if (complete.get()) {
                return;
            }
            boolean removed = AgentDelayedPool.getInstance().remove(this);
            this.delayed = delayed;
            endTime.set(System.currentTimeMillis() + delayed);
            if (removed) {
                AgentDelayedPool.getInstance().add(this);
            }
        }
    }

    public AtomicBoolean takeComplete() {
        return complete;
    }

    public String takeName() {
        return name;
    }

    public void putName(String name) {
        this.name = name;
    }

    public JSONObject takeAttrs() {
        return attrs;
    }
}
