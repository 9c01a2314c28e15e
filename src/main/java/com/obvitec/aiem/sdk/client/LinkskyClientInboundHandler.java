/*
 * Drives one WebSocket client connection to the agent gateway. It starts the handshake when the
 * channel becomes active, then completes or fails handshakeFuture from the HTTP upgrade response
 * and reports the result through onAuthState. After that, each text frame becomes an event handed
 * to a per-agent worker thread. Liveness comes from a ping burst that starts on reader idle and
 * stops on any inbound message; after three pings with nothing received the channel closes, and
 * channelInactive then asks LinkskyClient to reconnect. Events for one agent id go to the thread
 * name bound to it; an idle one is borrowed on first sight, and the event is dropped when none is
 * free.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.alibaba.fastjson2.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketHandshakeException;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class LinkskyClientInboundHandler extends SimpleChannelInboundHandler<Object> {

    @Getter
    private final LinkskyClient linkskyClient;
    @Getter
    private final AgentSdk agentSdk;

    private final WebSocketClientHandshaker handshaker;

    /**
     * Thread names this handler bound to agents in handleEvent. Names are added on the I/O path
     * and removed from worker tasks when a robot-state sync leaves the agent unbound, so the set
     * must be concurrent.
     */
    private final Set<String> threadNames = ConcurrentHashMap.newKeySet();

    /**
     * Must be set before the handshake response arrives, because channelRead0 completes it without
     * a null check.
     */
    @Setter
    private ChannelPromise handshakeFuture;

    /**
     * Pings sent with no inbound message in between before the burst closes the channel. With the
     * one-second tick, the close comes about three seconds after the idle event.
     */
    private static final int MAX_MISSED_PONGS = 3;

    /**
     * Sequence numbers sent as UTF-8 text in ping payloads. They keep increasing across bursts for
     * the life of this handler and are never reset.
     */
    private final AtomicLong pingSeq = new AtomicLong(0L);
    /**
     * Pings sent since the last inbound message. The burst task increments it and channelRead0
     * resets it, and both use atomic operations.
     */
    private final AtomicInteger missedPongCount = new AtomicInteger(0);

    /**
     * 空闲触发后启动：每秒发一次 Ping（带序列号），
     * 连续累计 MAX_MISSED_PONGS 次未收到入站消息即关闭连接；
     * 任一收到任何入站消息，都会在 channelRead0 入口停止本任务并清零计数。
     */
    private ScheduledFuture<?> pingBurstTask;

    public LinkskyClientInboundHandler(LinkskyClient linkskyClient, WebSocketClientHandshaker handshaker) {
        this.linkskyClient = linkskyClient;
        this.agentSdk = linkskyClient.getAgentSdk();
        this.handshaker = handshaker;
    }

    /**
     * Returns whatever promise was set through the setter, or null if none has been set yet;
     * callers wait on it for the handshake result.
     */
    public ChannelFuture handshakeFuture() {
        return handshakeFuture;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        log.info("agentSdk connect to {} channelActive", agentSdk.getUrl());
        // Sends only the upgrade request. The answer comes back as a FullHttpResponse in
        // channelRead0, which finishes the handshake.
        handshaker.handshake(ctx.channel());
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        // Stops the burst first so no tick writes to, or closes, a channel that is already gone.
        cancelPingBurst();
        ChannelFuture closeFuture = ctx.channel().closeFuture();
        log.warn("agentSdk disconnect to {} channelInactive, cause: {}", agentSdk.getUrl(),
                closeFuture.cause() == null ? null : closeFuture.cause().getMessage());
        // Every disconnect ends here and triggers a reconnect: a gateway close frame, a
        // missed-ping close, or an IO error.
        linkskyClient.scheduleReconnect();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Only IO errors close the channel, which leads to channelInactive and a reconnect. Any
        // other error is logged and the connection stays up.
        if (cause instanceof IOException) {
            log.error("agentSdk with {} IO exceptionCaught, closing: {}",
                    agentSdk.getUrl(), cause.getMessage(), cause);
            ctx.close();
        } else {
            log.error("agentSdk with {} exceptionCaught (non-IO, keep channel): {}",
                    agentSdk.getUrl(), cause.getMessage(), cause);
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // Any inbound message counts as proof of life, not just pongs: handshake responses and
        // data frames also clear the count and stop the burst.
        missedPongCount.set(0);
        cancelPingBurst();

        Channel channel = ctx.channel();

        if (msg instanceof FullHttpResponse fullHttpResponse) {
            HttpResponseStatus httpResponseStatus = fullHttpResponse.status();
            if (httpResponseStatus.code() == HttpResponseStatus.SWITCHING_PROTOCOLS.code()) {
                // A 101 that arrives after the handshake has already completed is ignored.
                if (!handshaker.isHandshakeComplete()) {
                    try {
                        handshaker.finishHandshake(channel, fullHttpResponse);
                        // Auth success is reported as code 0 and then the meta report is sent.
                        // Both happen after finishHandshake, so the pipeline already handles
                        // WebSocket frames.
                        handshakeFuture.setSuccess();
                        log.info("agentSdk with {} handshakeComplete", agentSdk.getUrl());
                        linkskyClient.onAuthState(agentSdk.getAppId(), 0, "jwt auth success");
                        // 握手成功后上报 SDK 元信息
                        linkskyClient.sendSdkMetaReport();
                    } catch (WebSocketHandshakeException e) {
                        // A 101 whose headers fail validation fails the promise and reports code
                        // 1005.
                        handshakeFuture.setFailure(e);
                        log.error("agentSdk with {} handshakeFail, exp: {}",
                                agentSdk.getUrl(), e.getMessage(), e);
                        linkskyClient.onAuthState(agentSdk.getAppId(), 1005, "websocket握手失败");
                    }
                }
            } else {
                // A non-101 response fails the handshake. Its JSON body's code and message become
                // the auth state; an empty body reports nothing.
                handshakeFuture.tryFailure(new WebSocketHandshakeException(
                        "Invalid handshake response status: " + httpResponseStatus));
                // new String(buf) decodes with the platform default charset. A body that does not
                // parse as a JSON object ends in the catch with code 1006. A body without a code
                // field reports 0, because getIntValue yields 0 for a missing key.
                ByteBuf bb = fullHttpResponse.content();
                int readableBytes = bb.readableBytes();
                if (readableBytes > 0) {
                    byte[] buf = new byte[readableBytes];
                    bb.readBytes(buf);
                    String result = new String(buf);
                    try {
                        JSONObject resultJson = JSONObject.parseObject(result);
                        int code = resultJson.getIntValue("code");
                        String message = resultJson.getString("message");
                        log.error("agentSdk with {} handshakeFail => httpCode {}, reasonPhrase {}, body {}",
                                agentSdk.getUrl(), httpResponseStatus.code(), httpResponseStatus.reasonPhrase(), result);
                        linkskyClient.onAuthState(agentSdk.getAppId(), code, message);
                    } catch (Exception e) {
                        log.error("agentSdk with {} handshakeFail, cause: unknown exp", agentSdk.getUrl());
                        linkskyClient.onAuthState(agentSdk.getAppId(), 1006, "unknown exp");
                    }
                }
            }
            // The HTTP response is fully handled at this point; none of the frame branches below
            // apply to it.
            return;
        }

        if (msg instanceof TextWebSocketFrame textFrame) {
            handleEvent(textFrame.text());
        } else if (msg instanceof BinaryWebSocketFrame binaryFrame) {
            byte[] data = new byte[binaryFrame.content().readableBytes()];
            binaryFrame.content().readBytes(data);
        } else if (msg instanceof CloseWebSocketFrame) {
            // A close frame from the gateway closes the channel, which runs channelInactive and
            // schedules a reconnect.
            channel.close();
        } else if (msg instanceof PingWebSocketFrame pingFrame) {
            String seq = pingFrame.content().toString(StandardCharsets.UTF_8);
            log.info("from agentGw {} recv ping => seq {}", agentSdk.getUrl(), seq);
            // The payload is copied because SimpleChannelInboundHandler releases the ping frame
            // and its buffer once channelRead0 returns, while the pong write may complete later.
            channel.writeAndFlush(new PongWebSocketFrame(pingFrame.content().copy()));
        } else if (msg instanceof PongWebSocketFrame pongFrame) {
            // Pongs are only logged; the liveness reset already happened at the top of the method.
            String seq = pongFrame.content().toString(StandardCharsets.UTF_8);
            if (seq.isEmpty()) {
                log.info("from agentGw {} recv pong (no seq)", agentSdk.getUrl());
            } else {
                log.info("from agentGw {} recv pong => seq {}", agentSdk.getUrl(), seq);
            }
        } else {
            log.error("from agentGw {} invalid {}", agentSdk.getUrl(), msg.getClass().getSimpleName());
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
        // Only reader-idle starts a burst; writer-idle and all-idle events just pass through.
        if (evt instanceof IdleStateEvent idle) {
            if (idle.state() == IdleState.READER_IDLE) {
                // 读空闲（无任何入站），启动 ping 连击
                startPingBurstIfAbsent(ctx);
            }
        } else if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
            log.info("agentSdk to {} handshakeComplete", agentSdk.getUrl());
        }
        // Forwarded so handlers later in the pipeline also see idle and handshake events.
        ctx.fireUserEventTriggered(evt);
    }

    /**
     * Example: seq 7 gives a ping whose payload is the UTF-8 text "7".
     */
    private static PingWebSocketFrame newPingWithSeq(long seq) {
        return new PingWebSocketFrame(Unpooled.copiedBuffer(String.valueOf(seq), StandardCharsets.UTF_8));
    }

    /**
     * 触发读空闲后立即发一次带序列号 Ping，之后每 1s 发一次；
     * 每发一次 missedPongCount +1；任何入站帧（channelRead0 入口）会置零并停止本任务。
     * 连续 MAX_MISSED_PONGS 次未收到入站消息即关闭连接。
     */
    private void startPingBurstIfAbsent(ChannelHandlerContext ctx) {
        // Returns while a burst is still scheduled, so repeated idle events neither start a second
        // task nor bump the count twice.
        if (pingBurstTask != null && !pingBurstTask.isDone()) {
            return;
        }
        // 立即发送首个 Ping
        long firstSeq = pingSeq.incrementAndGet();
        // The first ping counts too. missed becomes 1 at the idle event, then 2 and 3 on the first
        // two ticks, and the third tick sees 3 and closes the channel.
        int firstMissed = missedPongCount.incrementAndGet();
        ctx.writeAndFlush(newPingWithSeq(firstSeq));
        log.info("agentSdk read idle 20s, ping burst start => {}, missed {}, seq {}", agentSdk.getUrl(), firstMissed, firstSeq);
        // 后续每秒一次
        pingBurstTask = ctx.channel().eventLoop().scheduleWithFixedDelay(() -> {
            try {
                int m = missedPongCount.get();
                // Checked before sending, so the third ping still gets a full second to be
                // answered before the close.
                if (m >= MAX_MISSED_PONGS) {
                    log.warn("agentSdk missed {} pongs, closing => {}", m, agentSdk.getUrl());
                    ctx.close();
                    return;
                }
                long nextSeq = pingSeq.incrementAndGet();
                int nextMissed = missedPongCount.incrementAndGet();
                ctx.writeAndFlush(newPingWithSeq(nextSeq));
                log.info("agentSdk ping burst tick => {}, missed {}, seq {}", agentSdk.getUrl(), nextMissed, nextSeq);
            } catch (Throwable t) {
                log.error("agentSdk ping burst tick exp => {}, err {}", agentSdk.getUrl(), t.getMessage(), t);
            }
        }, 1, 1, TimeUnit.SECONDS);
    }

    private void cancelPingBurst() {
        if (pingBurstTask != null && !pingBurstTask.isDone()) {
            // cancel(false) does not interrupt a tick that is already running. The field is
            // cleared either way so the next idle event can start a fresh burst.
            pingBurstTask.cancel(false);
        }
        pingBurstTask = null;
    }

    /**
     * Parses one gateway event, picks the agent's worker thread and hands the event off. Any parse
     * or lookup error is logged by the outer catch and the event is dropped.
     */
    private void handleEvent(String text) {
        try {
            JSONObject msg = JSONObject.parseObject(text);
            String type = msg.getString("type");
            AgentEventType event = AgentEventType.of(type);
            if (AgentEventType.AGENTSDK_TELEOP_ENTER_ACK == event
                || AgentEventType.AGENTSDK_TELEOP_EXIT_ACK == event
                || AgentEventType.AGENTSDK_TELEOP_KEEPALIVE_ACK == event) {
                // Teleop acks name the robot in sn, which serves as agentId for binding and dispatch.
                msg.put("agentId", msg.getString("sn"));
            }
            String agentId = msg.getString("agentId");
            String robotCid = msg.getString("robotCid");
            String eventId = msg.getString("eventId");

            // Media fields are stripped from a copy only for logging; msg itself keeps them for
            // the handlers.
            if (msg.containsKey("videoImage") || msg.containsKey("videoH264") || msg.containsKey("audio")) {
                JSONObject tmpLog = new JSONObject(msg);
                tmpLog.remove("videoImage");
                tmpLog.remove("videoH264");
                tmpLog.remove("audio");
                log.info("from agentGw buf => agentId : {} robotCid : {}, eventId : {}, msg : {}", agentId, robotCid, eventId, tmpLog);
            } else {
                log.info("from agentGw text => agentId : {} robotCid : {}, eventId : {}, msg : {}", agentId, robotCid, eventId, text);
            }

            // Events without an agent id are logged above but never dispatched.
            if (StringUtils.isNotEmpty(agentId)) {
                String logText = text;
                if (msg.containsKey("videoImage") || msg.containsKey("videoH264") || msg.containsKey("audio")) {
                    JSONObject tmpLog = new JSONObject(msg);
                    tmpLog.remove("videoImage");
                    tmpLog.remove("videoH264");
                    tmpLog.remove("audio");
                    logText = tmpLog.toJSONString();
                }

                // 先按 agentId 找已绑定的 threadName
                String threadName = AgentThreadMgr.getThreadNameByAgentId(agentId);

                // 没有绑定就尝试分配一个“空闲线程名”
                if (StringUtils.isEmpty(threadName)) {
                    threadName = AgentThreadMgr.borrowIdleThread();

                    // 分配失败：直接 return
                    if (StringUtils.isEmpty(threadName)) {
                        log.error("from agentGw {} {} => bind threadName {} fail, text: {}",
                                agentId, eventId, threadName, logText);
                        return;
                    }

                    // 绑定 agentId 与线程名
                    AgentThreadMgr.bindThreadNameByAgentId(agentId, threadName);

                    log.info("from agentGw {} {} => bind threadName {} success, text: {}",
                            agentId, eventId, threadName, logText);

                    // 记录本 handler 分配过的线程名
                    threadNames.add(threadName);
                }

                final String finalThreadName = threadName;
                final String finalLogText = logText;

                // Tasks are submitted by thread name, so events of one agent go to the same bound
                // worker while the binding lasts. text, msg and event reach the task by capture.
                AgentThreadMgr.submitTask(finalThreadName, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            log.info("from agentGw {} {} => threadName {} run, text: {}",
                                    agentId, eventId, finalThreadName, finalLogText);

                            // State sync goes straight to MsgHandler rather than through
                            // EventDispatcher, because the offline case unbinds the thread and
                            // this branch has to detect that.
                            if (event == AgentEventType.AGENTSDK_ROBOT_STATE_SYNC) {
                                log.info("from agentGw {} robotStateSync => {}", eventId, text);
                                // Read before the handler runs, because an offline state makes the
                                // handler unbind and return the thread. Comparing before and after
                                // is how this task learns the agent went offline.
                                String boundThread = AgentThreadMgr.getThreadNameByAgentId(agentId);
                                MsgHandler.handleRobotStateSync(agentSdk, linkskyClient, agentId, msg);
                                // Agent 下线（线程已解绑）时从 threadNames 移除
                                if (boundThread != null && AgentThreadMgr.getThreadNameByAgentId(agentId) == null) {
                                    threadNames.remove(boundThread);
                                }
                            } else {
                                EventDispatcher.dispatchEvent(agentSdk, linkskyClient, event, agentId, robotCid, eventId, text, msg);
                            }
                        } catch (Exception e) {
                            log.error("from agentGw {} {} exp {}", agentId, eventId, e.getMessage(), e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error("from agentGw {} exp {}", agentSdk.getUrl(), e.getMessage(), e);
        }
    }
}
