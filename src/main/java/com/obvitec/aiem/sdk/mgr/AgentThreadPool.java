/*
 * Keeps named worker threads, each with its own task queue, that callers borrow by name, feed
 * tasks to and hand back. Callers go through borrowIdleThread, then submitTask with the returned
 * name, then returnThread. Three collections stay in step: idleThreads, occupiedThreads and
 * allThreads, the last holding every live worker. idleStartTimeMap stamps when each idle worker
 * became idle. Borrowing takes an idle worker first and otherwise creates one up to
 * maximumPoolSize. Returning shrinks the idle set back toward corePoolSize, and a daemon checker
 * stops workers that stay idle past maxIdleTime while the pool is above core size.
 */
package com.obvitec.aiem.sdk.mgr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 线程池类，基于ConcurrentLinkedQueue管理具名工作线程
 * 支持线程存活时间（空闲时间超过一定时长自动回收）
 *
 */
@Slf4j
public final class AgentThreadPool {
    /**
     * @desc 空闲线程队列
     */
    private final Queue<NamedWorkerThread> idleThreads = new ConcurrentLinkedQueue<>();
    /**
     * @desc 已被借用的线程（key:线程名，value:线程）
     */
    private final Map<String, NamedWorkerThread> occupiedThreads = new ConcurrentHashMap<>();
    /**
     * @desc 「核心+临时」线程总引用（用于统计、check）
     */
    private final Map<String, NamedWorkerThread> allThreads = new ConcurrentHashMap<>();
    /**
     * @desc 线程名称前缀
     */
    private final String threadNamePrefix;
    /**
     * @desc 核心线程数
     */
    private final int corePoolSize;
    /**
     * @desc 最大线程数
     */
    private final int maximumPoolSize;

    // ========== 线程存活时间配置 ==========
    /**
     * @desc 空闲线程最大存活时间（毫秒）- 超过该时长未使用的线程将被回收
     */
    private final long maxIdleTime;
    /**
     * @desc 保活时间
     */
    private final long keepAliveTime;
    /**
     * @desc 时间单位
     */
    private final TimeUnit timeUnit;
    /**
     * @desc 线程编号生成器-用于生成唯一线程名
     */
    private AtomicInteger threadIdGenerator = new AtomicInteger(0);
    /**
     * @desc 记录空闲线程的开始时间
     */
    private final Map<String, Long> idleStartTimeMap = new ConcurrentHashMap<>();
    /**
     * @desc 空闲超时检测线程
     */
    private Thread idleTimeoutCheckerThread;


    public AgentThreadPool(String threadNamePrefix, int corePoolSize, int maximumPoolSize, long maxIdleTime, TimeUnit maxIdleTimeUnit,
                           long keepAliveTime, TimeUnit timeUnit) {
        // 参数检查
        if (corePoolSize < 0 || maximumPoolSize <= 0 || corePoolSize > maximumPoolSize || maxIdleTime < 0) {
            // Rejects a negative core size, a zero or negative maximum, a core size above the
            // maximum, and a negative idle time.
            throw new IllegalArgumentException("参数非法：核心线程数≥0，最大线程数>0，核心≤最大，空闲时间≥0");
        }
        // 线程名称处理
        if (StringUtils.isEmpty(threadNamePrefix)) {
            // A null or empty prefix falls back to the default name prefix.
            this.threadNamePrefix = "agentsdk-thread-";
        } else {
            this.threadNamePrefix = threadNamePrefix;
        }
        this.corePoolSize = corePoolSize;
        this.maximumPoolSize = maximumPoolSize;
        // Only the idle limit is converted to milliseconds, because the checker compares it with
        // differences of System.currentTimeMillis(); with 5 MINUTES it becomes 300000.
        this.maxIdleTime = maxIdleTimeUnit.toMillis(maxIdleTime);
        // keepAliveTime stays in its own unit and is passed with timeUnit to each worker's poll.
        this.keepAliveTime = keepAliveTime;
        this.timeUnit = timeUnit;

        // 初始化核心线程数
        for (int i = 0; i < corePoolSize; i++) {
            // Core workers are put in idleThreads and allThreads and given an idle timestamp
            // before they start, so they can be borrowed at once.
            NamedWorkerThread thread = createNewThread();
            idleThreads.offer(thread);
            allThreads.put(thread.getName(), thread);
            // 初始线程记录空闲开始时间
            idleStartTimeMap.put(thread.getName(), System.currentTimeMillis());
            thread.start();
        }
        // 启动空闲超时检测线程
        startIdleTimeoutChecker();
        log.debug("线程池初始化完成：核心={}，最大={}，最大空闲时间={}毫秒，初始空闲={}",
                corePoolSize, maximumPoolSize, this.maxIdleTime, idleThreads.size());
    }

    /**
     * @desc 创建新线程
     */
    private synchronized NamedWorkerThread createNewThread() {
        // incrementAndGet starts at 1 and numbers are never reused after a worker is removed, so a
        // prefix of "agentsdk-thread-" yields agentsdk-thread-1, agentsdk-thread-2 and so on, and
        // names stay unique as map keys.
        String threadName = threadNamePrefix + threadIdGenerator.incrementAndGet();
        NamedWorkerThread thread = new NamedWorkerThread(threadName, this);
        // The count adds one because the caller registers the new thread in allThreads only after
        // this returns.
        log.debug("动态创建新线程：{}，当前总线程数：{}", threadName, allThreads.size() + 1);
        return thread;
    }

    /**
     * @desc 启动空闲超时检测线程（独立守护线程），每秒检测一次空闲超时的线程
     */
    private void startIdleTimeoutChecker() {
        idleTimeoutCheckerThread = new Thread(() -> {
            log.debug("空闲超时检测线程启动");
            // Loops until interrupted; shutdown() interrupts this thread during its sleep.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // 每秒检测一次空闲线程是否超时
                    Thread.sleep(1000);
                    checkAndRecycleIdleTimeoutThreads();
                } catch (InterruptedException e) {
                    // Sleep clears the interrupt flag when it throws, so the flag is set again
                    // before leaving.
                    Thread.currentThread().interrupt();
                    log.debug("空闲超时检测线程被中断，停止检测");
                    break;
                }
            }
        }, "idle-timeout-checker");
        // As a daemon it does not keep the JVM alive on its own.
        idleTimeoutCheckerThread.setDaemon(true);
        idleTimeoutCheckerThread.start();
    }

    /**
     * @desc 检查并回收超过空闲时间的线程
     */
    private void checkAndRecycleIdleTimeoutThreads() {
        long currentTime = System.currentTimeMillis();
        List<NamedWorkerThread> toRemove = new ArrayList<>();

        // This first pass runs without the pool lock and only collects candidates.
        for (NamedWorkerThread idleThread : idleThreads) {
            String threadName = idleThread.getName();
            Long idleStartTime = idleStartTimeMap.get(threadName);
            // A missing timestamp means the worker was borrowed or removed after the queue was
            // read.
            if (idleStartTime == null) {
                continue; // 已被borrow/清理，跳过
            }
            // 计算空闲时长：当前时间-空闲开始时间
            long idleDuration = currentTime - idleStartTime;
            // 超过最大空闲时间 + 总线程数>核心线程数 → 回收
            if (idleDuration > maxIdleTime && allThreads.size() > corePoolSize) {
                toRemove.add(idleThread);
            }
        }

        if (toRemove.isEmpty()) {
            return;
        }

        // Takes the same lock as borrowIdleThread, so a candidate cannot be handed out while it is
        // being removed; occupancy is checked again for that reason.
        synchronized (this) {
            for (NamedWorkerThread t : toRemove) {
                // 再次校验：没被借用
                if (!occupiedThreads.containsKey(t.getName())) {
                    idleThreads.remove(t);          // 从空闲队列剔除
                    idleStartTimeMap.remove(t.getName());  // 清理时间记录
                    allThreads.remove(t.getName());        // 从总线程移除
                    t.stopRunning();                      // 停止线程运行
                    log.debug("回收超时空闲线程：{}，当前总线程数={}", t.getName(), allThreads.size());
                }
            }
        }
    }


    /* ====================== 核心api: borrow / return / submitTask ====================== */
    /**
     * @desc 借用空闲线程（加锁保证一致性）
     */
    public synchronized String borrowIdleThread() {
        // 1. 优先借空闲线程
        NamedWorkerThread thread = idleThreads.poll();
        // Reusing an idle worker removes its timestamp, so the checker skips it while it is
        // borrowed.
        if (thread != null) {
            // 空闲线程被借用后，清除空闲开始时间
            idleStartTimeMap.remove(thread.getName());
            occupiedThreads.put(thread.getName(), thread);
            log.info("线程{}已被借用，当前空闲={}，占用={}，总={}",
                    thread.getName(), idleThreads.size(), occupiedThreads.size(), allThreads.size());
            return thread.getName();
        }

        // 2. 无空闲，动态创建临时线程
        if (allThreads.size() < maximumPoolSize) {
            NamedWorkerThread newThread = createNewThread();
            allThreads.put(newThread.getName(), newThread);  // 存入总线程
            occupiedThreads.put(newThread.getName(), newThread);
            newThread.start();
            log.debug("无空闲线程，动态创建并借用新线程：{}，当前总线程数={}", newThread.getName(), allThreads.size());
            return newThread.getName();
        }

        // 3. 达到最大上限，无空闲线程，返回null
        log.warn("无法借用线程：已达最大上限({})，且无空闲线程", maximumPoolSize);
        // Null means every one of maximumPoolSize workers is borrowed, and callers must check for
        // it.
        return null;
    }

    /**
     * @desc 归还线程
     */
    public void returnThread(String threadName) {
        // 校验：归还的线程必须是借用过的
        NamedWorkerThread thread = occupiedThreads.remove(threadName);
        // An unknown name, or a second return of the same name, is logged and ignored.
        if (thread == null) {
            log.info("线程[{}]未被借用，无需归还", threadName);
            return;
        }

        // 归还线程到空闲队列
        idleThreads.offer(thread);
        // 立即记录空闲开始时间（从归还时刻开始计时）
        idleStartTimeMap.put(threadName, System.currentTimeMillis());
        // The timestamp is set after the offer, so the idle period counts from the return.
        log.info("线程[{}]已归还，当前空闲={}，占用={}，总={}",
                threadName, idleThreads.size(), occupiedThreads.size(), allThreads.size());
        // 回收超额空闲线程
        shrinkExcessIdleThreads();
    }

    /**
     * @desc 回收超额空闲线程（空闲数超过核心数减占用数的部分）
     */
    private void shrinkExcessIdleThreads() {
        // The idle target is the core size minus borrowed workers, floored at zero. With core 3
        // and 1 borrowed, 2 stay idle; if 4 are idle, 2 are stopped.
        int keepIdleCount = Math.max(0, corePoolSize - occupiedThreads.size());
        while (idleThreads.size() > keepIdleCount) {
            NamedWorkerThread excessThread = idleThreads.poll();
            // The checker thread can drain the queue at the same time, so poll may return null.
            if (excessThread == null) {
                break;
            }
            // 清理超额线程的时间记录+标记销毁+移除引用
            idleStartTimeMap.remove(excessThread.getName());
            // Once stopped, a worker exits its loop, and any tasks still in its queue are not run.
            excessThread.stopRunning();
            allThreads.remove(excessThread.getName());
            log.info("销毁超额空闲线程：{}，当前总={}，空闲={}", excessThread.getName(), allThreads.size(), idleThreads.size());
        }
    }

    /**
     * @desc 提交任务到指定线程
     */
    public void submitTask(String threadName, Runnable task) {
        // 线程必须被借用才能提交任务
        if (!occupiedThreads.containsKey(threadName)) {
            // Only a borrowed worker accepts tasks, which ties each submission to the caller that
            // borrowed the name.
            throw new IllegalArgumentException("线程[" + threadName + "]未被借用/不存在，无法提交任务");
        }

        // Checked again because the worker can leave allThreads after the occupancy check, for
        // example after shutdown() clears the maps.
        NamedWorkerThread thread = allThreads.get(threadName);
        if (thread == null) {
            throw new IllegalArgumentException("线程[" + threadName + "]不存在");
        }

        // Tasks given to one worker run one at a time in submission order on that worker's thread.
        thread.submitTask(task);
        log.debug("任务已提交到线程[{}]，待执行任务数：{}", threadName, thread.getTaskQueueSize());
    }

    /**
     * @desc 根据名称获取线程对象（不加锁，只读）
     */
    public NamedWorkerThread getThreadByName(String threadName) {
        // Returns null for an unknown name or a removed worker.
        return allThreads.get(threadName);
    }

    /**
     * @desc 关闭线程池：停止所有线程（空闲+占用）+ 停止检测线程 + 清空
     */
    public void shutdown() {
        // 1. 停止检测线程
        if (idleTimeoutCheckerThread != null) {
            // Interrupting ends the checker's sleep, and its loop exits.
            idleTimeoutCheckerThread.interrupt();
        }

        // 2. 停止所有线程
        allThreads.values().forEach(NamedWorkerThread::stopRunning);

        // 3. 清空所有缓存
        idleThreads.clear();
        occupiedThreads.clear();
        allThreads.clear();
        idleStartTimeMap.clear();
        log.info("线程池已关闭，所有线程停止运行");
    }

    /**
     * @desc 获取空闲线程数（只读）
     */
    public int getIdleThreadCount() {
        // ConcurrentLinkedQueue.size() walks the whole queue, so the count is not constant time.
        return idleThreads.size();
    }

    /**
     * @desc 获取占用线程数（只读）
     */
    public int getOccupiedThreadCount() {
        return occupiedThreads.size();
    }

    /**
     * @desc 获取总线程数（只读）
     */
    public int getTotalThreadCount() {
        return allThreads.size();
    }

    /**
     * @desc 命名工作线程（核心执行单元）
     */
    public static class NamedWorkerThread extends Thread {
        /**
         * @desc 任务队列（阻塞队列）
         */
        private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();

        /**
         * @desc 运行标记（volatile保证可见性）
         */
        private volatile boolean isRunning = true;


        /**
         * Used only to read keepAliveTime and timeUnit for each poll.
         */
        private final AgentThreadPool pool;

        public NamedWorkerThread(String name, AgentThreadPool pool) {
            super(name);
            this.pool = pool;
        }

        /**
         * @param task
         * @desc 提交任务到队列
         */
        public void submitTask(Runnable task) {
            try {
                taskQueue.put(task);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("提交任务失败：线程被中断", e);
            }
        }

        /**
         * @desc 获取待执行任务数
         */
        public int getTaskQueueSize() {
            return taskQueue.size();
        }

        /**
         * @desc 停止线程运行（优雅关闭）
         */
        public void stopRunning() {
            // The flag is cleared before the interrupt, so the InterruptedException handler in
            // run() sees false and breaks.
            isRunning = false;
            interrupt(); // 中断阻塞的poll()
        }

        @Override
        public void run() {
            log.debug("线程{}启动，进入空闲状态", getName());
            while (isRunning) {
                try {
                    // A timeout returns null and the loop polls again, so keepAliveTime only
                    // bounds each wait and does not end the worker.
                    Runnable task = taskQueue.poll(pool.keepAliveTime, pool.timeUnit);
                    if (task != null) {
                        try {
                            log.debug("线程{}开始执行任务", getName());
                            task.run();
                            log.debug("线程{}任务执行完成", getName());
                        } catch (Exception e) {
                            log.error("线程{}执行任务异常：{}", getName(), e.getMessage(), e);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt not caused by stopRunning is cleared by the throw and leaves the
                    // worker running.
                    if (isRunning) {
                        continue;
                    }
                    // Reached only after stopRunning() has cleared the flag.
                    break;
                }
            }
            log.info("线程{}停止运行", getName());
        }
    }
}
