/*
 * Runs delayed timeouts. AbstractAgentDelayed entries wait in one DelayQueue, and two daemon
 * workers take each one as it expires, claim it through its complete flag, and hand it to the
 * AgentDelayedProcessor registered under the entry's name, running processor.timeout on
 * AgentDelayedThreadPool. The pool is a lazily created singleton whose workers start when the
 * class is first initialized. destroy() stops them and lets a later initialize() start a new pair.
 * Entries go in through offer or add and come out through remove, which entries and processors
 * call when re-timing or cancelling.
 */
package com.obvitec.aiem.sdk.delayed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AgentDelayedPool {

    private final BlockingQueue<AbstractAgentDelayed> delayedQueue = new DelayQueue<>();
    /**
     * Keyed by processor name; calling register() with a name already present replaces the earlier
     * processor.
     */
    private final Map<String, AgentDelayedProcessor> name2Processor = new ConcurrentHashMap<>();
    private final AtomicBoolean init = new AtomicBoolean(false);

    /**
     * Each initialize() gives its workers a fresh flag, so a later initialize() cannot revive
     * workers that destroy() stopped.
     */
    private volatile AtomicBoolean going = new AtomicBoolean(true);
    /**
     * Kept so destroy() can interrupt workers blocked in take().
     */
    private final List<Thread> workers = new CopyOnWriteArrayList<>();

    static {
        // Runs at class initialization, so the workers are already running before any caller's
        // getInstance() returns.
        AgentDelayedPool.getInstance().initialize();
    }

    private AgentDelayedPool() {
    }

    private static final class InstanceHolder {
        private static final AgentDelayedPool instance = new AgentDelayedPool();
    }

    public static AgentDelayedPool getInstance() {
        return AgentDelayedPool.InstanceHolder.instance;
    }

    public void initialize() {
        // Only the first call after construction or after destroy() starts workers; other calls
        // return at once.
        if (init.compareAndSet(false, true)) {
            log.info("AgentDelayedPool.initialize");
            AtomicBoolean running = new AtomicBoolean(true);
            going = running;
            int threadSize = 2;
            for (int i = 0; i < threadSize; i++) {
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (running.get()) {
                            try {
                                // Blocks until the head entry's getDelay is zero or less.
                                AbstractAgentDelayed delayed = delayedQueue.take();
                                AtomicBoolean complete = delayed.takeComplete();
                                log.info("delayTimeout start: {}", delayed.takeName());
                                // Claims the entry so its timeout is dispatched once per arming;
                                // an entry already marked complete is dropped without calling a
                                // processor.
                                if (complete.compareAndSet(false, true)) {
                                    String name = delayed.takeName();
                                    AgentDelayedProcessor processor = name2Processor.get(name);
                                    if (processor != null) {
                                        // Runs timeout on the executor so a slow processor does
                                        // not hold up this worker; if that executor's queue and
                                        // threads are full, CallerRunsPolicy runs the task on this
                                        // worker instead.
                                        AgentDelayedThreadPool.getExecutorService().submit(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    long start = System.currentTimeMillis();
                                                    processor.timeout(delayed);
                                                    log.info("AgentDelayedPool processor {} timeout cost {}", processor.getName(), (System.currentTimeMillis() - start));
                                                } catch (Exception e) {
                                                    log.error("AgentDelayedPool processor {} timeout error : {}", processor.getName(), e.getMessage(), e);
                                                }
                                            }
                                        });
                                    } else {
                                        // The entry stays marked complete and is not requeued, so
                                        // a later update() leaves it alone.
                                        log.error("AgentDelayedPool processor is null => name {}, delayed {}", name, delayed.getClass().getSimpleName());
                                    }
                                }
                                log.info("AgentDelayedPool delayTimeout end: {}", delayed.takeName());
                            } catch (Exception e) {
                                // Catching every Exception, InterruptedException included, keeps
                                // the worker looping until destroy() clears its flag.
                                log.error("AgentDelayedPool delayTimeout error : {}", e.getMessage(), e);
                            }
                        }
                    }
                }, "AgentDelayedPoolThread-" + i);
                t.setDaemon(true);
                workers.add(t);
                t.start();
            }
        }
    }

    public boolean offer(AbstractAgentDelayed delayed) {
        return delayedQueue.offer(delayed);
    }

    /**
     * Matches by equals, which AbstractAgentDelayed and PingPongDelayed inherit from Object, so
     * only the same instance is removed; returns false if that instance was not queued.
     */
    public boolean remove(AbstractAgentDelayed delayed) {
        return delayedQueue.remove(delayed);
    }

    public boolean add(AbstractAgentDelayed delayed) {
        return delayedQueue.add(delayed);
    }

    public void register(AgentDelayedProcessor processor) {
        name2Processor.put(processor.getName(), processor);
    }

    public void destroy() {
        // Workers read their flag only between entries, so a worker blocked in take() is
        // interrupted to stop it.
        going.set(false);
        workers.forEach(Thread::interrupt);
        workers.clear();
        // Entries still in the queue are kept, so workers started by a later initialize() take
        // them.
        init.set(false);
    }
}
