package com.obvitec.aiem.sdk.mgr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * @desc 线程管理类（代理线程管理器），管理agentId和线程的映射关系
 */
public final class AgentThreadMgr {
    /**
     * @desc 线程管理器
     */
    private static final AgentThreadPool threadPool = new AgentThreadPool("agentsdk-thread-", 3, 50, 5, TimeUnit.MINUTES, 1, TimeUnit.MINUTES);

    // 存储agentId和线程名的映射关系
    private static final Map<String, String> agentId2ThreadName = new ConcurrentHashMap<>();

    /**
     * @return
     * @desc 申请线程
     */
    public static String borrowIdleThread() {
        // Returns null when all 50 threads are borrowed and none is idle, so callers must check
        // before submitting.
        return threadPool.borrowIdleThread();
    }

    /**
     * @param threadName
     * @desc 归还线程
     */
    public static void returnThread(String threadName) {
        // An unknown or already returned name is only logged, so returning the same name twice
        // does no harm.
        threadPool.returnThread(threadName);
    }

    /**
     * @param threadName
     * @param task
     * @desc 提交任务
     */
    public static void submitTask(String threadName, Runnable task) {
        // Throws IllegalArgumentException unless the name is currently borrowed.
        threadPool.submitTask(threadName, task);
    }

    /**
     * @param threadName
     * @return
     * @desc 根据名称获取线程
     */
    public static AgentThreadPool.NamedWorkerThread getThreadByName(String threadName) {
        return threadPool.getThreadByName(threadName);
    }

    /**
     * @desc 关闭线程池
     */
    public static void shutdown() {
        threadPool.shutdown();
    }

    /**
     * @param agentId
     * @return
     * @desc 根据agentId获取对应的线程名
     */
    public static String getThreadNameByAgentId(String agentId) {
        // Null when the agentId has no binding.
        return agentId2ThreadName.get(agentId);
    }

    /**
     * @param agentId
     * @param threadName
     * @desc 绑定agentId和线程名
     */
    public static void bindThreadNameByAgentId(String agentId, String threadName) {
        // Replaces any earlier binding for the agentId; binding neither borrows nor returns a
        // thread.
        agentId2ThreadName.put(agentId, threadName);
    }

    /**
     * @param agentId
     * @desc 解绑线程名
     */
    public static void unbindThreadNameByAgentId(String agentId) {
        agentId2ThreadName.remove(agentId);
    }
}
