/*
 * Keeps one Netty WebSocket connection to the URL supplied by the SDK and retries it
 * automatically. Calling connect() the first time builds the bootstrap: it sets the SSL context,
 * the port and the channel pipeline. Later calls only rebuild the inbound handler, so each attempt
 * uses a new handshaker with freshly signed headers. A failed TCP connect increments the attempt
 * counter and schedules connect() again on the same single-thread event loop after a fixed delay,
 * until the SDK is released. sendText waits for the current handler's handshake future before
 * writing a text frame to the current channel, and stop() closes that channel and shuts the event
 * loop down.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.SystemInfo;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentSdkCallbackTypeMgr;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketClientHandshakerFactory;
import io.netty.handler.codec.http.websocketx.WebSocketVersion;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * WebSocket 客户端实现，用于与 agentGw 建立客户端连接。
 * <p>
 * 该客户端支持断线重连机制，可以在连接异常后按照配置的最大重连次数和间隔时间进行重连操作。
 * </p>
 */
@Slf4j
public class LinkskyClient {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. This limit caps the aggregated HTTP handshake response
     * and is also the handshaker's maximum frame payload.
     */
    private static final int MAX_CONTENT_LEN = 2 * 1024 * 1024;
    /**
     * A single event-loop thread does the channel I/O, runs the future listeners and runs the
     * scheduled reconnect tasks; the group is final and is never recreated.
     */
    private final EventLoopGroup group = new NioEventLoopGroup(1);
    private Bootstrap bootstrap;
    private Channel channel;
    private final int maxReconnectAttempts;
    private final long reconnectDelayMs;
    /**
     * Reset to 0 on each successful TCP connect and incremented on each failed one; it is only
     * compared with maxReconnectAttempts.
     */
    private int currentReconnectAttempt;
    private URI uri;
    private int port;
    /**
     * Makes initBootstrap build the URI, port, SSL context and bootstrap only once per client.
     */
    private volatile boolean bootstrapInitialized = false;
    private SslContext sslContext;
    @Getter
    private volatile LinkskyClientInboundHandler handler;
    @Getter
    private final AgentSdk agentSdk;
    private final String appId;
    private final String appKey;
    private final String appSecret;

    /**
     * 构造函数，初始化客户端并设置默认重连参数。
     *
     * @param agentSdk 代理 SDK 实例
     */
    public LinkskyClient(AgentSdk agentSdk) {
        this(agentSdk, null, null, null);
    }

    /**
     * 构造函数，初始化客户端并设置默认重连参数及应用认证信息。
     *
     * @param agentSdk  代理 SDK 实例
     * @param appId     应用 ID
     * @param appKey    应用 Key
     * @param appSecret 应用密钥
     */
    public LinkskyClient(AgentSdk agentSdk, String appId, String appKey, String appSecret) {
        this.agentSdk = agentSdk;
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
        // A value of -1 means unlimited retries in scheduleReconnect, and the delay between
        // attempts is a fixed 3000 ms.
        this.maxReconnectAttempts = -1;
        this.reconnectDelayMs = 3000L;
        this.currentReconnectAttempt = 0;
    }

    /**
     * 初始化网络客户端的引导配置，设置 SSL 上下文、线程组、通道选项等。
     */
    private void initBootstrap() {
        // On repeat calls only the handler is rebuilt, so the URI, port and SSL context from the
        // first call are reused even if agentSdk.getUrl() later changes.
        if (this.bootstrapInitialized) {
            refreshHandler();
            return;
        }
        this.uri = URI.create(this.agentSdk.getUrl());
        // The scheme check ignores case; any scheme other than wss, including ws, gives a plain
        // TCP connection.
        boolean ssl = "wss".equalsIgnoreCase(this.uri.getScheme());

        if (ssl) {
            try {
                // Builder defaults are used, with no custom trust manager or client key material.
                this.sslContext = SslContextBuilder.forClient()
                        .build();
            } catch (Exception e) {
                throw new RuntimeException("初始化SSL上下文失败", e);
            }
        } else {
            this.sslContext = null;
        }

        if (uri.getPort() == -1) {
            if (ssl) {
                this.port = 443;
            } else {
                this.port = 80;
            }
        } else {
            this.port = uri.getPort();
        }

        // Must run after this.uri is set, because it reads the raw path and URI, and before any
        // channel is created, because initChannel adds this.handler.
        refreshHandler();

        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ChannelPipeline pipeline = ch.pipeline();

                        if (sslContext != null) {
                            // The host and port are passed to the SSL engine as the peer address.
                            SslHandler sslHandler = sslContext.newHandler(ch.alloc(), uri.getHost(), port);
                            pipeline.addLast(sslHandler);
                        }

                        // Order matters: TLS sits below the HTTP codec, the aggregator delivers
                        // the handshake response as one full message, and the compression handler
                        // negotiates the extension.
                        pipeline.addLast(
                                new HttpClientCodec(),
                                new HttpObjectAggregator(MAX_CONTENT_LEN),
                                WebSocketClientCompressionHandler.INSTANCE
                        );

                        // Fires a reader-idle event to later handlers after 20 seconds with no
                        // inbound data; no writer or all-idle timeout is set.
                        pipeline.addLast(new IdleStateHandler(20, 0, 0, TimeUnit.SECONDS));

                        // Uses the handler instance present when this channel is initialized, not
                        // when the bootstrap was built.
                        pipeline.addLast(handler);
                    }
                });
        this.bootstrapInitialized = true;
    }

    private void refreshHandler() {
        DefaultHttpHeaders customHeaders = new DefaultHttpHeaders();
        // Signed headers are only sent when all three credentials are non-null, so the
        // one-argument constructor sends none.
        if (this.appId != null && this.appKey != null && this.appSecret != null) {
            String timestamp = String.valueOf(System.currentTimeMillis());
            String nonce = UUID.randomUUID().toString().replace("-", "");
            String path = this.uri.getRawPath();
            // For path "/ws" the signed text is "GET\n/ws\n<timestamp>\n<nonce>"; the raw path
            // excludes any query string, and a new timestamp and nonce are made on every refresh.
            String signature = hmacSha256(this.appSecret, "GET\n" + path + "\n" + timestamp + "\n" + nonce);
            customHeaders.set("X-App-Id", this.appId);
            customHeaders.set("X-App-Key", this.appKey);
            customHeaders.set("X-Timestamp", timestamp);
            customHeaders.set("X-Nonce", nonce);
            customHeaders.set("X-Signature", signature);
        }
        // A null set becomes empty, so the header is always present and is at least "[]".
        Set<String> callbackTypes = AgentSdkCallbackTypeMgr.get(this.agentSdk.getAppId());
        if (callbackTypes == null) {
            callbackTypes = new HashSet<>();
        }
        customHeaders.set("X-Callback-Types", JSONArray.toJSONString(callbackTypes));
        log.debug("agentSdk refreshHandler appId={}", this.agentSdk.getAppId());
        // Handshaker arguments: no subprotocol, extensions allowed, the custom headers above, and
        // MAX_CONTENT_LEN as the frame limit.
        this.handler = new LinkskyClientInboundHandler(this,
                WebSocketClientHandshakerFactory.newHandshaker(
                        uri,
                        WebSocketVersion.V13,
                        null,
                        true,
                        customHeaders,
                        MAX_CONTENT_LEN
                ));
    }

    /**
     * Returns the HMAC as lowercase hex; the 32-byte SHA-256 MAC gives a 64-character string, two
     * digits per byte via %02x.
     */
    private static String hmacSha256(String secret, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] raw = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(raw.length * 2);
            for (byte b : raw) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException("HMAC-SHA256 failed", e);
        }
    }

    /**
     * 连接到指定的 agentGw。
     * 如果连接成功，则重置重连计数器；
     * 若连接失败，则触发重连机制。
     */
    public void connect() {
        try {
            initBootstrap();

            // channel() returns at once, before the connect finishes; the listener runs later on
            // the event-loop thread.
            this.channel = bootstrap.connect(uri.getHost(), port).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    // Only the TCP connect resets the counter; a later handshake failure does not
                    // change it.
                    currentReconnectAttempt = 0;
                    log.info("agentSdk connect to {} success,", this.agentSdk.getUrl());
                } else {
                    currentReconnectAttempt++;
                    log.warn(
                            "agentSdk connect to {} failed, cause: {}, 第{}次重连将在{}毫秒后执行",
                            this.agentSdk.getUrl(), future.cause().getMessage(), currentReconnectAttempt, reconnectDelayMs
                    );
                    // Forms the retry loop: connect fails, scheduleReconnect runs, and connect()
                    // is scheduled again after reconnectDelayMs.
                    scheduleReconnect();
                }
            }).channel();

            // A new promise is set for every attempt, so sendText waits on this channel's
            // handshake rather than an earlier one.
            this.handler.setHandshakeFuture(this.channel.newPromise());
        } catch (Exception e) {
            // Exceptions such as a failed SSL setup or a bad URL are only logged; no reconnect is
            // scheduled from here.
            log.error("agentSdk connect to {} exp: {}", this.agentSdk.getUrl(), e.getMessage(), e);
        }
    }

    /**
     * 安排重连任务，在指定时间后尝试重新连接。
     * 如果已达到最大重连次数或已释放 SDK，则停止重连。
     */
    void scheduleReconnect() {
        // With maxReconnectAttempts at -1 the first test always holds, so the limit branch is only
        // taken for a non-negative limit.
        if (maxReconnectAttempts == -1 || currentReconnectAttempt < maxReconnectAttempts) {
            // Once the SDK is released, the retry loop ends by stopping the client instead of
            // scheduling again.
            if (!this.agentSdk.getReleased().get()) {
                group.schedule(this::connect, reconnectDelayMs, TimeUnit.MILLISECONDS);
            } else {
                stop();
            }
        } else {
            log.warn("agentSdk connect to {} 已达最大重连次数（{}次），停止重连", this.agentSdk.getUrl(), maxReconnectAttempts);
            stop();
        }
    }

    /**
     * 停止客户端，关闭通道并优雅地关闭线程组。
     */
    public void stop() {
        if (this.channel != null && this.channel.isOpen()) {
            this.channel.close().addListener(ChannelFutureListener.CLOSE);
        }
        if (!group.isShutdown()) {
            group.shutdownGracefully();
        }
    }

    /**
     * 发送文本消息到 agentGw。
     *
     * @param agentId 代理 ID
     * @param eventId 事件 ID
     * @param text    请求体内容
     * @param textLog 日志文本
     */
    public void sendText(String agentId, String eventId, String text, String textLog) {
        // handler is null before the first connect, and the handshake future is null until connect
        // sets it.
        if (this.handler == null || this.handler.handshakeFuture() == null) {
            log.error("agentSdk to agentGw {} {} failed: handler or handshakeFuture not ready", agentId, eventId);
            return;
        }
        // Three cases: if the handshake succeeded, send now; if it is still pending, send from a
        // listener when it completes; if it failed, log and drop the message.
        if (this.handler.handshakeFuture().isSuccess()) {
            doSendText(agentId, eventId, text, textLog);
        } else if (!this.handler.handshakeFuture().isDone()) {
            this.handler.handshakeFuture().addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    doSendText(agentId, eventId, text, textLog);
                } else {
                    log.error("agentSdk to agentGw {} {} failed in listener: {}", agentId, eventId, textLog, future.cause());
                }
            });
        } else {
            log.error("agentSdk to agentGw {} {} failed: {}", agentId, eventId, textLog, this.handler.handshakeFuture().cause());
        }
    }

    private void doSendText(String agentId, String eventId, String text, String textLog) {
        // Writes go to whichever channel is current at send time; a closed channel drops the
        // message without retry.
        if (this.channel.isOpen()) {
            // The logged cost covers the time from the write call to its completion.
            long start = System.currentTimeMillis();
            TextWebSocketFrame frame = new TextWebSocketFrame(text);
            channel.writeAndFlush(frame).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    log.info("agentSdk to agentGw {} {} success: {}, cost {}", agentId, eventId, textLog, System.currentTimeMillis() - start);
                } else {
                    log.error("agentSdk to agentGw {} {} failed: {}", agentId, eventId, textLog, future.cause());
                }
            });
        } else {
            log.error("agentSdk to agentGw {} {} dropped : {}", agentId, eventId, textLog);
        }
    }

    /**
     * 关闭连接。
     */
    public void close() {
        // Only the channel is closed; the event loop keeps running.
        if (this.channel != null) {
            this.channel.close().addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    log.info("agentSdk close {} success", this.agentSdk.getUrl());
                } else {
                    log.error("agentSdk close {} failed", this.agentSdk.getUrl(), future.cause());
                }
            });
        }
    }

    /**
     * 判断连接是否已关闭。
     *
     * @return true 如果连接已关闭；否则返回 false。
     */
    public boolean isClosed() {
        // True before the first connect and once the current channel's close future has completed.
        return this.channel == null || this.channel.closeFuture().isDone();
    }

    /**
     * Passes the gateway's auth result to the SDK callback when one is registered, and otherwise
     * only logs it.
     */
    public void onAuthState(String appId, int code, String msg) {
        if (this.agentSdk.getAuthCallback() != null) {
            this.agentSdk.getAuthCallback().onAuthState(appId, code, msg);
        } else {
            log.warn("from agentGw {} authState: appId {}, code {}, msg {}, authCallback is null", this.agentSdk.getUrl(), appId, code, msg);
        }
    }

    /**
     * 内部上报 SDK meta 信息（sdk_meta）。
     */
    public void sendSdkMetaReport() {
        try {
            SystemInfo.Snapshot sys = SystemInfo.snapshot();
            JSONObject msg = new JSONObject();
            msg.put("type", AgentEventType.AGENTSDK_SDK_META_REPORT.getEventType());
            msg.put("appId", this.agentSdk.getAppId());
            msg.put("sdkLanguage", AgentSdk.getSdkLanguage());
            msg.put("sdkVersion", AgentSdk.getSdkVersion());
            msg.put("os", sys.os);
            msg.put("osVersion", sys.osVersion);
            msg.put("arch", sys.arch);
            msg.put("macAddress", sys.macAddress);
            msg.put("username", sys.username);
            msg.put("reportTs", System.currentTimeMillis());
            String text = msg.toJSONString();
            // The appId fills the agentId slot and "sdk_meta" fills the eventId slot; the full
            // JSON is also passed as the log text.
            this.sendText(this.agentSdk.getAppId(), "sdk_meta", text, text);
        } catch (Throwable t) {
            log.warn("agentSdk sendSdkMetaReport failed: {}", t.getMessage(), t);
        }
    }
}
