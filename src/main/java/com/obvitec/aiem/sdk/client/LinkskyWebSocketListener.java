/*
 * Holds the WebSocket connection to the agent gateway and turns each inbound text frame into a
 * parsed event that runs on a worker thread bound to its agentId. On open it reports the
 * connection and SDK meta, then starts the ping burst controller. Every inbound text frame, binary
 * frame, ping or pong counts as activity for that controller. On close it releases each agent's
 * thread binding, stops pinging and asks the client to reconnect. The threadNames set is shared
 * with LinkskyEventDispatcher, which removes a name when a binding ends during a robot state sync.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * linksky agent gw 的 WebSocket 监听器
 */
@Slf4j
public class LinkskyWebSocketListener extends WebSocketClient {

    private final LinkskyClient linkskyClient;

    @Getter
    private final AgentSdk agentSdk;

    /**
     * Thread names this listener has bound to agents. It is a concurrent set because handleEvent
     * adds to it on the socket thread while dispatch removes from it on worker threads.
     */
    private final Set<String> threadNames = ConcurrentHashMap.newKeySet();

    /** Ping Burst 心跳控制 */
    private final PingBurstController pingBurst;

    /**
     * agentSdk is taken from the client, so the client must already hold its AgentSdk. The ping
     * controller is only created here and is started in onOpen.
     */
    public LinkskyWebSocketListener(LinkskyClient linkskyClient, URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
        this.linkskyClient = linkskyClient;
        this.agentSdk = linkskyClient.getAgentSdk();
        this.pingBurst = new PingBurstController(this, agentSdk.getUrl());
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        log.info("agentSdk with {} handshakeComplete", agentSdk.getUrl());
        // The client is marked connected before the auth-state code 0 and the meta report are
        // sent, and pinging starts only after both.
        linkskyClient.onConnected();
        // 握手完成，上报为已连接
        linkskyClient.onAuthState(agentSdk.getAppId(), 0, "websocket connected");
        // 上报 sdk meta 信息
        linkskyClient.sendSdkMetaReport();
        pingBurst.start();
    }

    @Override
    public void onMessage(String message) {
        pingBurst.onInboundActivity();
        handleEvent(message);
    }

    @Override
    public void onMessage(ByteBuffer bytes) {
        pingBurst.onInboundActivity();
        // 二进制帧仅记录日志
        log.debug("from agentGw {} binary frame {} bytes", agentSdk.getUrl(), bytes.remaining());
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        log.warn("agentSdk disconnect to {} closed code={} reason={} remote={}",
            agentSdk.getUrl(), code, reason, remote);
        // Bindings are cleared for every agent the SDK knows, so after reconnect each agent
        // borrows a thread afresh in handleEvent.
        Set<String> agentIds = agentSdk.getAgentIds();
        for (String agentId : agentIds) {
            AgentThreadMgr.unbindThreadNameByAgentId(agentId);
        }
        pingBurst.stop();
        linkskyClient.onDisconnected();
        linkskyClient.scheduleReconnect();
    }

    @Override
    public void onError(Exception ex) {
        log.error("agentSdk with {} onError: {}", agentSdk.getUrl(), ex.getMessage(), ex);
        // 异常统一以 1005 上报
        linkskyClient.onAuthState(agentSdk.getAppId(), 1005,
            "websocket 异常: " + (ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage()));
    }

    /**
     * 收到 Ping 时记录其 seq，再交由父类处理。
     */
    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        pingBurst.onInboundActivity();
        // The seq is read from a duplicate of the payload, so the parent class still sees the full
        // payload when it answers the ping.
        String seq = payloadAsString(f);
        log.info("from agentGw {} recv ping{}", agentSdk.getUrl(),
            seq.isEmpty() ? "" : (" => seq " + seq));
        super.onWebsocketPing(conn, f);
    }

    @Override
    public void onWebsocketPong(WebSocket conn, Framedata f) {
        pingBurst.onInboundActivity();
        String seq = payloadAsString(f);
        log.info("from agentGw {} recv pong{}", agentSdk.getUrl(),
            seq.isEmpty() ? " (no seq)" : (" => seq " + seq));
    }

    /**
     * Returns the payload as UTF-8 text, or an empty string for a null frame, a null payload or
     * zero remaining bytes. Callers use that empty result to omit the seq part of the log.
     */
    private static String payloadAsString(Framedata f) {
        if (f == null || f.getPayloadData() == null || !f.getPayloadData().hasRemaining()) {
            return "";
        }
        // duplicate shares the bytes but keeps its own position, so reading here leaves the
        // frame's buffer unread.
        ByteBuffer buf = f.getPayloadData().duplicate();
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 解析 linksky agent gw 的事件，按 agentId 绑定/借用线程后，
     * 交由 {@link LinkskyEventDispatcher#dispatch} 分派。
     */
    private void handleEvent(String text) {
        try {
            JSONObject msg = JSONObject.parseObject(text);
            String type = msg.getString("type");
            AgentEventType event = AgentEventType.of(type);
            // Teleop acks identify the robot by sn. Copying it into agentId lets them route and
            // bind threads like every other event.
            if (AgentEventType.AGENTSDK_TELEOP_ENTER_ACK == event
                || AgentEventType.AGENTSDK_TELEOP_EXIT_ACK == event
                || AgentEventType.AGENTSDK_TELEOP_KEEPALIVE_ACK == event) {
                msg.put("agentId", msg.getString("sn"));
            }
            String agentId = msg.getString("agentId");
            String robotCid = msg.getString("robotCid");
            String eventId = msg.getString("eventId");
            if (msg.containsKey("videoImage") || msg.containsKey("videoH264") || msg.containsKey("audio")) {
                // The copy keeps the original msg intact for dispatch while the log omits the
                // media fields.
                JSONObject tmpLog = new JSONObject(msg);
                tmpLog.remove("videoImage");
                tmpLog.remove("videoH264");
                tmpLog.remove("audio");
                log.info("from agentGw buf => agentId : {} robotCid : {}, eventId : {}, msg : {}", agentId, robotCid, eventId, tmpLog);
            } else {
                log.info("from agentGw text => agentId : {} robotCid : {}, eventId : {}, msg : {}", agentId, robotCid, eventId, text);
            }

            // Events without an agentId are only logged above and are never dispatched.
            if (StringUtils.isNotEmpty(agentId)) {
                String logText = text;
                if (msg.containsKey("videoImage") || msg.containsKey("videoH264") || msg.containsKey("audio")) {
                    JSONObject tmpLog = new JSONObject(msg);
                    tmpLog.remove("videoImage");
                    tmpLog.remove("videoH264");
                    tmpLog.remove("audio");
                    logText = tmpLog.toJSONString();
                }

                // An agent already bound keeps its thread; otherwise an idle thread is borrowed,
                // bound and recorded in threadNames.
                String threadName = AgentThreadMgr.getThreadNameByAgentId(agentId);
                if (StringUtils.isEmpty(threadName)) {
                    threadName = AgentThreadMgr.borrowIdleThread();
                    if (!StringUtils.isNotEmpty(threadName)) {
                        log.error("from agentGw {} {} => bind threadName {} fail, text: {}", agentId, eventId, threadName, logText);
                        // No idle thread was available, so the event is logged and dropped and
                        // nothing is bound.
                        return;
                    }
                    AgentThreadMgr.bindThreadNameByAgentId(agentId, threadName);
                    log.info("from agentGw {} {} => bind threadName {} success, text: {}", agentId, eventId, threadName, logText);
                    threadNames.add(threadName);
                }

                String finalThreadName = threadName;
                String finalLogText = logText;
                // The task captures text and msg. When it runs, the dispatcher may strip media
                // fields from msg.
                AgentThreadMgr.submitTask(finalThreadName, () -> {
                    try {
                        log.info("from agentGw {} {} => threadName {} run, text: {}", agentId, eventId, finalThreadName, finalLogText);
                        LinkskyEventDispatcher.dispatch(agentSdk, linkskyClient, threadNames, event, agentId, robotCid, eventId, text, msg);
                    } catch (Exception e) {
                        // Catching here stops one failing event from escaping into the worker
                        // thread.
                        log.error("from agentGw {} {} exp {}", agentId, eventId, e.getMessage(), e);
                    }
                });
            }
        } catch (Exception e) {
            // Covers parse failures and any error before submission; the frame is logged and
            // skipped.
            log.error("from agentGw {} exp {}", agentSdk.getUrl(), e.getMessage(), e);
        }
    }

    public LinkskyClient getLinkskyClient() {
        return this.linkskyClient;
    }
}
