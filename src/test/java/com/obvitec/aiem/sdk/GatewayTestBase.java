/*
 * Runs one GatewayStub and one AgentSdk per test and gives tests the means to talk through them.
 * Callbacks append records to calls, and call takes them back in order; frame takes the SDK's
 * frames from the gateway in order, and send injects gateway events. Both reads fail the test when
 * nothing arrives within WAIT_MS. Agents passed to track or online are taken offline before the
 * SDK and gateway shut down after each test.
 */
package com.obvitec.aiem.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.alibaba.fastjson2.JSONObject;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.obvitec.aiem.sdk.passive.Asr2LlmCallback;
import com.obvitec.aiem.sdk.passive.Asr2LlmResponse;
import com.obvitec.aiem.sdk.passive.Asr2TtsCallback;
import com.obvitec.aiem.sdk.passive.Asr2TtsResponse;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsResponse;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmResponse;
import com.obvitec.aiem.sdk.passive.Audio2LlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2LlmResponse;
import com.obvitec.aiem.sdk.passive.Audio2TtsCallback;
import com.obvitec.aiem.sdk.passive.Audio2TtsResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmResponse;
import com.obvitec.aiem.sdk.passive.GreetResponse;
import gateway.GatewayStub;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.junit.jupiter.api.AfterEach;

/** Starts the gateway stand-in for one appId and an AgentSdk connected to it. */
public abstract class GatewayTestBase {
    /**
     * Upper bound, in milliseconds, for each wait on a callback, a frame or a condition.
     */
    protected static final long WAIT_MS = 10000;

    /** Every callback records its name and arguments here, in the order they ran. */
    protected final BlockingQueue<List<Object>> calls = new LinkedBlockingQueue<>();
    /**
     * Agents the teardown takes offline; filled by track and online.
     */
    private final List<String> onlineAgents = new ArrayList<>();
    /**
     * Set by each test; JUnit by default makes a new instance for each test method, so these start
     * null.
     */
    protected GatewayStub gateway;
    protected AgentSdk sdk;
    protected int port;

    /**
     * Arrays.asList keeps null arguments, which List.of would reject, and the list equals a
     * List.of with the same elements, which is how tests compare whole records.
     */
    protected void record(Object... args) {
        calls.add(Arrays.asList(args));
    }

    /**
     * Key and secret follow the pattern key-appId and secret-appId, as connect does, so a test can
     * fail the signature by passing a different secret. The port start returns is kept; connect
     * passes 0, and reconnecting passes the old port again.
     */
    protected void startGateway(String appId, int port) throws InterruptedException {
        gateway = new GatewayStub(appId, "key-" + appId, "secret-" + appId);
        this.port = gateway.start(port);
    }

    /**
     * Connects an SDK for appId with a recording callback of every passive type and whatever
     * register adds, and takes its meta report.
     */
    protected AgentSdk connect(String appId, Consumer<AgentSdk> register) throws InterruptedException {
        startGateway(appId, 0);
        sdk = AgentSdk.create("ws://127.0.0.1:" + port + GatewayStub.PATH, appId, "key-" + appId, "secret-" + appId);
        // Registered before initialize so the first auth state is recorded.
        sdk.registerAuth((id, code, message) -> record("auth", id, code, message));
        registerRecorders(sdk);
        register.accept(sdk);
        sdk.initialize();
        // These two checks consume the auth record and the meta report frame, so a test's first
        // call or frame sees its own events.
        assertEquals(List.of("auth", appId, 0, "jwt auth success"), call("auth"));
        assertEquals(appId, frame("agentsdk.sdk_meta.report").getString("appId"));
        return sdk;
    }

    /**
     * Each request callback records its callback type, agentId, eventId, data type, payload,
     * then anything else, and its response last. The asr2llm one also records the common hooks.
     */
    private void registerRecorders(AgentSdk sdk) {
        // Text requests record -1 in the data type slot so their payload stays at index 4, as in
        // the byte requests; audio2tts adds its itemId after the payload, and the asrVideo ones
        // their text after the video.
        sdk.registerAsr2Llm(new Asr2LlmCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, String text, AgentParam param, Asr2LlmResponse response) {
                record("asr2llm", agentId, eventId, -1, text, param, response);
            }

            @Override
            public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, Asr2LlmResponse response) {
                record("functionCall", agentId, eventId, functionCall, response);
            }

            @Override
            public void onRobotOnline(String agentId, AgentMeta agentMeta) {
                record("online", agentId, agentMeta);
            }

            @Override
            public void onRobotOffline(String agentId) {
                record("offline", agentId);
            }

            @Override
            public void onState(String agentId, String eventId, String stateName, String stateValue) {
                record("state", agentId, eventId, stateName, stateValue);
            }

            @Override
            public void onGreetSignal(String agentId, String eventId, AgentParam param, GreetResponse response) {
                record("greet", agentId, eventId, param, response);
            }

            @Override
            public void onFaceInfo(String agentId, String eventId, AgentParam param) {
                record("face", agentId, eventId, param);
            }

            @Override
            public void onVideoFrame(String agentId, String eventId, int flag, byte[] frame, boolean isKeyFrame, long localTs, AgentParam param) {
                // The frame's AgentParam is not recorded, only flag, bytes, key-frame flag and
                // timestamp.
                record("video", agentId, eventId, flag, frame, isKeyFrame, localTs);
            }

            @Override
            public void onHistories(String agentId, String eventId, List<HistoryInfo> histories) {
                record("histories", agentId, eventId, histories);
            }
        });
        sdk.registerAsr2Tts(new Asr2TtsCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, String text, AgentParam param, Asr2TtsResponse response) {
                record("asr2tts", agentId, eventId, -1, text, param, response);
            }
        });
        sdk.registerAudio2Llm(new Audio2LlmCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, int type, byte[] audio, AgentParam param, Audio2LlmResponse response) {
                record("audio2llm", agentId, eventId, type, audio, response);
            }
        });
        sdk.registerAudio2Tts(new Audio2TtsCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, String itemId, int type, byte[] audio, AgentParam param, Audio2TtsResponse response) {
                record("audio2tts", agentId, eventId, type, audio, itemId, response);
            }
        });
        sdk.registerAudioVideo2Tts(new AudioVideo2TtsCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, int type, byte[] data, AgentParam param, AudioVideo2TtsResponse response) {
                record("audioVideo2tts", agentId, eventId, type, data, response);
            }
        });
        sdk.registerAudioVideo2Vlm(new AudioVideo2VlmCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, int type, byte[] data, AgentParam param, AudioVideo2VlmResponse response) {
                record("audioVideo2vlm", agentId, eventId, type, data, response);
            }
        });
        sdk.registerAsrVideo2Tts(new AsrVideo2TtsCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, int videoType, String text, byte[] video, AgentParam param, AsrVideo2TtsResponse response) {
                record("asrVideo2tts", agentId, eventId, videoType, video, text, response);
            }
        });
        sdk.registerAsrVideo2Vlm(new AsrVideo2VlmCallback(sdk) {
            @Override
            public void onRequest(String agentId, String eventId, int videoType, String text, byte[] video, AgentParam param, AsrVideo2VlmResponse response) {
                record("asrVideo2vlm", agentId, eventId, videoType, video, text, response);
            }
        });
    }

    /** Waits until the condition holds, at most WAIT_MS. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms; on timeout it returns without failing, so the caller must check the
        // condition itself.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
    }

    /** The next callback, which must be the one named. */
    protected List<Object> call(String name) throws InterruptedException {
        // poll gives null after WAIT_MS, which fails with the expected name; a different name also
        // fails, since records are taken strictly in order.
        List<Object> call = calls.poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(call, "no callback " + name);
        assertEquals(name, call.get(0));
        return call;
    }

    /** The next frame the SDK sent, which must be of the type given. */
    protected JSONObject frame(String type) throws InterruptedException {
        // take returns null when no frame came within the wait.
        String text = gateway.take(WAIT_MS);
        assertNotNull(text, "no frame " + type);
        JSONObject frame = JSONObject.parseObject(text);
        assertEquals(type, frame.getString("type"));
        return frame;
    }

    /** Sends the gateway an event of the type, with the keys and values given. */
    protected void send(String type, Object... keysAndValues) {
        // Pairs are read two at a time: an odd count throws ArrayIndexOutOfBoundsException and a
        // key that is not a String throws ClassCastException. Values are put as given, so nested
        // JSONObjects, booleans and numbers keep their JSON kinds.
        JSONObject event = JSONObject.of("type", type);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            event.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        gateway.send(event.toJSONString());
    }

    /** Brings a robot online for the callback type; it goes offline again after the test. */
    protected void online(String agentId, String callbackType) {
        send("agentsdk.robot_state.sync", "agentId", agentId, "callbackType", callbackType, "state", "online");
        track(agentId);
    }

    /** An agent whose events borrowed a worker thread, returned after the test. */
    protected void track(String agentId) {
        onlineAgents.add(agentId);
    }

    /**
     * Offline events need the live connection, so they go out, each with callbackType asr2llm,
     * before release and stop. The await lets the agents' threads be returned, then carries on
     * even if some are still held.
     */
    @AfterEach
    void closeGatewayAndSdk() throws InterruptedException {
        // An agent the test already took offline is skipped: its thread is back, and the await
        // below could pass before a second offline was handled.
        onlineAgents.removeIf(a -> AgentThreadMgr.getThreadNameByAgentId(a) == null);
        for (String agentId : onlineAgents) {
            send("agentsdk.robot_state.sync", "agentId", agentId, "callbackType", "asr2llm", "state", "offline");
        }
        await(() -> onlineAgents.stream().allMatch(a -> AgentThreadMgr.getThreadNameByAgentId(a) == null));
        // sdk or gateway is still null when a test failed before creating it.
        if (sdk != null) {
            sdk.release();
        }
        if (gateway != null) {
            gateway.stop();
        }
    }
}
