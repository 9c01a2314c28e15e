/*
 * Holds one shared ThreadPoolExecutor that runs the processor timeouts handed over by
 * AgentDelayedPool's workers. It offers a static accessor and a shutdown that waits briefly before
 * forcing a stop.
 */
package com.obvitec.aiem.sdk.delayed;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AgentDelayedThreadPool {

    /**
     * Twice the processor count, so 8 processors give 16, capped at MAX_POOL_SIZE as
     * ThreadPoolExecutor requires. The name is qualified because MAX_POOL_SIZE is declared below.
     */
    private static final int CORE_POOL_SIZE = Math.min(Runtime.getRuntime().availableProcessors() * 2, AgentDelayedThreadPool.MAX_POOL_SIZE);
    private static final int MAX_POOL_SIZE = 50;
    /**
     * Seconds an idle thread above the core count waits before it ends.
     */
    private static final long KEEP_ALIVE_TIME = 60L;
    /**
     * Because this queue is bounded, threads beyond the core count are created only once 1000
     * tasks are waiting, and then up to 50 threads.
     */
    private static final BlockingQueue<Runnable> TASK_QUEUE = new LinkedBlockingQueue<>(1000);

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "delayed-thread" + threadCount.getAndIncrement());
            // Non-daemon threads, so idle core threads, which do not time out here, keep the JVM
            // alive until shutdown() is called.
            thread.setDaemon(false);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    };

    /**
     * When both the queue and the threads are full, the submitting thread runs the task itself;
     * after shutdown the task is discarded instead.
     */
    private static final RejectedExecutionHandler REJECTED_HANDLER =
            new ThreadPoolExecutor.CallerRunsPolicy();

    private static final ExecutorService EXECUTOR_SERVICE =
            new ThreadPoolExecutor(
                    CORE_POOL_SIZE,
                    MAX_POOL_SIZE,
                    KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS,
                    TASK_QUEUE,
                    THREAD_FACTORY,
                    REJECTED_HANDLER
            );

    private AgentDelayedThreadPool() {

    }

    public static ExecutorService getExecutorService() {
        return EXECUTOR_SERVICE;
    }

    public static void shutdown() {

        if (!EXECUTOR_SERVICE.isShutdown()) {
            EXECUTOR_SERVICE.shutdown();
            try {

                // Gives running timeouts 3 seconds to finish before shutdownNow interrupts them
                // and drops any queued ones.
                if (!EXECUTOR_SERVICE.awaitTermination(3, TimeUnit.SECONDS)) {
                    EXECUTOR_SERVICE.shutdownNow();
                }
            } catch (InterruptedException e) {

                EXECUTOR_SERVICE.shutdownNow();
            }
        }
    }

}
