/*
 * Runs the gateway side of the WebSocket link for tests and by hand. In each connection's
 * pipeline, the codec and aggregator produce one full HTTP request, and UpgradeCheck verifies the
 * app id, app key and an HMAC-SHA256 over method, raw path, timestamp and nonce before
 * WebSocketServerProtocolHandler sees it. A refused request gets a 401 JSON body and its
 * connection is closed. Completed handshakes join the clients group that send writes to, and
 * Frames remembers the latest eventId for $eventId substitution and queues each text frame for
 * take.
 */
package gateway;

import com.alibaba.fastjson2.JSONObject;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the agent gateway (agentGw), the cloud service that routes robots' events to the
 * SDK and that can't be had here. A small Netty WebSocket server on 127.0.0.1 at path /ws: it checks
 * the SDK's signed upgrade request, answers pings, prints every frame the SDK sends, and sends only
 * what it is given, lines typed on standard input (main) or texts from a test (send).
 */
public final class GatewayStub {
    public static final String PATH = "/ws";
    private static final int MAX_CONTENT_LEN = 2 * 1024 * 1024;

    private final String appId;
    private final String appKey;
    private final String appSecret;
    private final EventLoopGroup group = new NioEventLoopGroup(2);
    private final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private volatile String lastEventId;
    private volatile String callbackTypes;
    private Channel server;

    public GatewayStub(String appId, String appKey, String appSecret) {
        this.appId = appId;
        this.appKey = appKey;
        this.appSecret = appSecret;
    }

    /** Listens on 127.0.0.1 at the port (0 = any free one) and returns the port bound. */
    public int start(int port) throws InterruptedException {
        server = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .option(ChannelOption.SO_REUSEADDR, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(MAX_CONTENT_LEN),
                                new UpgradeCheck(), new WebSocketServerProtocolHandler(PATH, null, true, MAX_CONTENT_LEN),
                                new Frames());
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    /** Sends a JSON event to every connected SDK; $eventId stands for the last eventId received. */
    public void send(String json) {
        clients.writeAndFlush(new TextWebSocketFrame(json.replace("$eventId", String.valueOf(lastEventId))));
    }

    /** The next frame the SDK sent, or null when none comes within the timeout. */
    public String take(long timeoutMs) throws InterruptedException {
        return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** The X-Callback-Types header of the last connection that passed the checks. */
    public String callbackTypes() {
        return callbackTypes;
    }

    public void stop() {
        if (server != null) {
            server.close().syncUninterruptibly();
        }
        clients.close().syncUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Null when the upgrade request passes the gateway's checks, else which check failed. */
    private String check(HttpHeaders headers, String rawPath) throws Exception {
        if (!appId.equals(headers.get("X-App-Id"))) {
            return "X-App-Id does not match";
        }
        if (!appKey.equals(headers.get("X-App-Key"))) {
            return "X-App-Key does not match";
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(appSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signed = "GET\n" + rawPath + "\n" + headers.get("X-Timestamp") + "\n" + headers.get("X-Nonce");
        String signature = HexFormat.of().formatHex(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)));
        return signature.equals(headers.get("X-Signature")) ? null : "X-Signature does not match";
    }

    private final class UpgradeCheck extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) throws Exception {
            String failed = check(request.headers(), new QueryStringDecoder(request.uri()).rawPath());
            if (failed == null) {
                callbackTypes = request.headers().get("X-Callback-Types");
                System.out.println("connected, X-Callback-Types " + callbackTypes);
                ctx.fireChannelRead(request.retain());
                return;
            }
            System.out.println("refused: " + failed);
            byte[] body = JSONObject.of("code", 401, "message", failed).toJSONString().getBytes(StandardCharsets.UTF_8);
            DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.UNAUTHORIZED, Unpooled.wrappedBuffer(body));
            response.headers().set(HttpHeaderNames.CONTENT_TYPE, "application/json");
            response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
            ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
        }
    }

    private final class Frames extends SimpleChannelInboundHandler<TextWebSocketFrame> {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            if (evt instanceof WebSocketServerProtocolHandler.HandshakeComplete) {
                clients.add(ctx.channel());
            }
            ctx.fireUserEventTriggered(evt);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            String text = frame.text();
            System.out.println("<= " + text);
            String eventId = JSONObject.parseObject(text).getString("eventId");
            if (eventId != null) {
                lastEventId = eventId;
            }
            received.add(text);
        }
    }

    /** Arguments: port appId appKey appSecret. Each line typed is a JSON event sent to the SDKs. */
    public static void main(String[] args) throws Exception {
        GatewayStub gateway = new GatewayStub(args[1], args[2], args[3]);
        int port = gateway.start(Integer.parseInt(args[0]));
        System.out.println("gateway stand-in on ws://127.0.0.1:" + port + PATH + ", type JSON events, one a line");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                gateway.send(line.trim());
            }
        }
        gateway.stop();
    }
}
