/*
 * Runs the cleanup sweep of every request and callback manager on one daemon thread. The first
 * sweep runs 10 seconds after this class is initialized, and later sweeps follow every 10 seconds.
 * Sweeps start only once something loads the class.
 */
package com.obvitec.aiem.sdk.mgr;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AgentSdkClear {
    private AgentSdkClear() {

    }

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "agentsdk-clear");
        // Daemon, so this thread does not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    static {
        scheduler.scheduleAtFixedRate(() -> {
            try {
                AgentSdkResponseMgr.clear();
                AgentSdkPullStreamMgr.clear();
                AgentSdkTaskFlowMgr.clear();
                AgentSdkSkillMgr.clear();
                AgentSdkStateMgr.clear();
                AgentSdkTeleopMgr.clear();
                AgentSdkExtSkillMgr.clear();
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }, 10, 10, TimeUnit.SECONDS);
    }

    public static void shutdown() {
        // Stops future sweeps for good, since the executor cannot be restarted.
        scheduler.shutdown();
    }
}
