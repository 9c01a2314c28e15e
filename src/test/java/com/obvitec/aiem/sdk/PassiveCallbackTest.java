/*
 * Checks that robot events sent from the gateway reach the SDK's passive callbacks with the right
 * arguments, and that answers given through each callback's response object return to the gateway
 * as reply frames. Each test connects an app, brings robots online under a callback type, sends
 * events with event, reads the recorded call with call, and answers through the object that
 * response takes from the end of that call. A recorded call is a list holding the callback name
 * first and the agent id second, as the offline and state assertions show, so the checks index
 * into it by position.
 */
package com.obvitec.aiem.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSONObject;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.obvitec.aiem.sdk.passive.AgentSdkResponse;
import com.obvitec.aiem.sdk.passive.Asr2LlmResponse;
import com.obvitec.aiem.sdk.passive.Asr2TtsResponse;
import com.obvitec.aiem.sdk.passive.GreetResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Robots' events reach the passive callbacks, and replies reach the gateway. */
class PassiveCallbackTest extends GatewayTestBase {
    /**
     * The same payload in raw and Base64 form: events carry BASE64, callbacks must see the decoded
     * BYTES, and audio replies must carry BASE64 again ({1, 2, 3, 4} encodes to "AQIDBA==").
     */
    private static final byte[] BYTES = {1, 2, 3, 4};
    private static final String BASE64 = Base64.getEncoder().encodeToString(BYTES);

    /**
     * The response object sits last in every recorded call, so the tests cast it to the callback's
     * response type and answer through it.
     */
    private static Object response(List<Object> call) {
        return call.get(call.size() - 1);
    }

    /** A reply frame of the type, with the envelope of the request it answers. */
    private JSONObject reply(String type, String agentId, String robotCid, String eventId) throws InterruptedException {
        // The SDK must echo the request's envelope, copying robotCid into cid as well, so a reply
        // for robot-asr-llm carries robotCid and cid both "cid-robot-asr-llm".
        JSONObject frame = frame(type);
        assertEquals(List.of(agentId, robotCid, robotCid, eventId),
                List.of(frame.getString("agentId"), frame.getString("robotCid"), frame.getString("cid"), frame.getString("eventId")));
        return frame;
    }

    /**
     * Builds the envelope every robot event carries, with robotCid derived as "cid-" + agentId,
     * then appends the caller's key/value pairs; for example, event(t, "r", "e", "text", "hi")
     * sends agentId r, robotCid cid-r, eventId e, text hi.
     */
    private void event(String type, String agentId, String eventId, Object... more) {
        // copyOf pads the six envelope entries with nulls up to the full length, and arraycopy
        // then fills that tail with the extra pairs.
        Object[] keysAndValues = Arrays.copyOf(new Object[] {"agentId", agentId, "robotCid", "cid-" + agentId, "eventId", eventId}, 6 + more.length);
        System.arraycopy(more, 0, keysAndValues, 6, more.length);
        send(type, keysAndValues);
    }

    @Test
    void robotOnlineAndOfflineReachTheCallback() throws Exception {
        connect("app-robot-state", s -> { });
        send("agentsdk.robot_state.sync", "agentId", "robot-state", "callbackType", "pushListen", "state", "online");
        // Both parameter maps set def.city; the assertions below expect the user's "User City" to
        // win over "Sdk City", while robotName exists only in sdkParams and still arrives as "R1".
        send("agentsdk.robot_state.sync", "agentId", "robot-state", "callbackType", "asr2llm", "state", "online",
                "meta", JSONObject.of("sdkParams", JSONObject.of("def.city", "Sdk City", "def.robotName", "R1"),
                        "userParams", JSONObject.of("def.city", "User City")));
        track("robot-state");
        // The online for the unregistered type ran first on the robot's thread and called nothing.
        AgentMeta meta = (AgentMeta) call("online").get(2);
        assertEquals("User City", meta.getCity());
        assertEquals("R1", meta.getRobotName());

        send("agentsdk.robot_state.sync", "agentId", "robot-state", "callbackType", "asr2llm", "state", "offline");
        // The offline call records only the callback name and the agent id.
        assertEquals(List.of("offline", "robot-state"), call("offline"));
        // The SDK unbinds the meta on the robot's thread after the callback returns.
        await(() -> sdk.getAgentMeta("robot-state") == null);
        assertNull(sdk.getAgentMeta("robot-state"));
    }

    @Test
    void asrTextReachesAsr2LlmAndAsr2TtsAndTheirRepliesGoBack() throws Exception {
        connect("app-asr", s -> { });
        online("robot-asr-llm", "asr2llm");
        // The online call's record is taken and left unchecked, before the asr2llm event is sent.
        call("online");
        // The param mixes a string and a number in one list; the checks below expect AgentParam to
        // return that list with its element types kept.
        event("agentsdk.asr_request.text", "robot-asr-llm", "event-asr-1", "text", "hello",
                "param", JSONObject.of("lang", "en", "tags", List.of("a", 1)));
        // In an asr2llm call the recognised text is at index 4 and the AgentParam at index 5.
        List<Object> request = call("asr2llm");
        assertEquals("hello", request.get(4));
        assertEquals("en", ((AgentParam) request.get(5)).getString("lang"));
        assertEquals(List.of("a", 1), ((AgentParam) request.get(5)).getList("tags"));
        ((Asr2LlmResponse) response(request)).onLlmItemDelta("event-asr-1", "item-1", "hi there");
        assertEquals("hi there", reply("agentsdk.llm_response.item.delta", "robot-asr-llm", "cid-robot-asr-llm", "event-asr-1").getString("text"));
        ((Asr2LlmResponse) response(request)).onSkill("event-asr-1", "item-1", "music", "play", null);
        assertEquals("play", reply("agentsdk.xlm_response.skill", "robot-asr-llm", "cid-robot-asr-llm", "event-asr-1").getString("skillName"));
        // A task that leaves the robot's thread interrupted does not stop its later events.
        AgentThreadMgr.submitTask(AgentThreadMgr.getThreadNameByAgentId("robot-asr-llm"), () -> Thread.currentThread().interrupt());
        // A new eventId, so the call read next can only come from this second event.
        event("agentsdk.asr_request.text", "robot-asr-llm", "event-asr-3", "text", "again");
        assertEquals("again", call("asr2llm").get(4));

        // A second robot on the same connection, this time bound to asr2tts.
        online("robot-asr-tts", "asr2tts");
        event("agentsdk.asr_request.text", "robot-asr-tts", "event-asr-2", "text", "speak");
        request = call("asr2tts");
        assertEquals("speak", request.get(4));
        ((Asr2TtsResponse) response(request)).onTtsItemDelta("event-asr-2", "item-2", BYTES);
        JSONObject tts = reply("agentsdk.tts_response.item.delta", "robot-asr-tts", "cid-robot-asr-tts", "event-asr-2");
        assertEquals(BASE64, tts.getString("audio"));
        ((Asr2TtsResponse) response(request)).onError("event-asr-2", 500, "no voice");
        assertEquals(500, reply("agentsdk.error", "robot-asr-tts", "cid-robot-asr-tts", "event-asr-2").getIntValue("errorCode"));
    }

    @Test
    void audioStartAppendAndCommitReachAudio2LlmAndAudio2Tts() throws Exception {
        connect("app-audio", s -> { });
        for (String type : List.of("audio2llm", "audio2tts")) {
            String agentId = "robot-" + type;
            String eventId = "event-" + type;
            online(agentId, type);
            event("agentsdk.audio_request.start", agentId, eventId, "itemId", "item-" + type);
            // Index 3 holds a stage number: 0 for start, 1 for append and 2 for commit, as these
            // three checks require for both callback types.
            assertEquals(0, call(type).get(3));
            // Start and commit are also acknowledged to the gateway with their own frames; only
            // eventId, and cid for commit, are checked here, not the full reply envelope.
            assertEquals(eventId, frame("agentsdk.audio_request.started").getString("eventId"));

            event("agentsdk.audio_request.append", agentId, eventId, "itemId", "item-" + type, "audio", BASE64);
            List<Object> append = call(type);
            assertEquals(1, append.get(3));
            assertArrayEquals(BYTES, (byte[]) append.get(4));

            event("agentsdk.audio_request.commit", agentId, eventId, "itemId", "item-" + type);
            List<Object> commit = call(type);
            assertEquals(2, commit.get(3));
            JSONObject commited = frame("agentsdk.audio_request.commited");
            assertEquals(List.of(eventId, "cid-" + agentId), List.of(commited.getString("eventId"), commited.getString("cid")));

            ((AgentSdkResponse) response(commit)).responseTtsDone(eventId);
            reply("agentsdk.tts_response.done", agentId, "cid-" + agentId, eventId);
        }
    }

    @Test
    void videoAppendsReachTheAudioVideoAndAsrVideoCallbacks() throws Exception {
        connect("app-video", s -> { });
        for (String type : List.of("audioVideo2tts", "audioVideo2vlm", "asrVideo2tts", "asrVideo2vlm")) {
            String agentId = "robot-" + type;
            String eventId = "event-" + type;
            online(agentId, type);
            event("agentsdk.video_image_request.append", agentId, eventId, "videoImage", BASE64);
            List<Object> image = call(type);
            // For video, an image append is stage 5 and an H.264 append stage 4.
            assertEquals(5, image.get(3));
            assertArrayEquals(BYTES, (byte[]) image.get(4));

            event("agentsdk.video_h264_request.append", agentId, eventId, "videoH264", BASE64);
            List<Object> h264 = call(type);
            assertEquals(4, h264.get(3));
            assertArrayEquals(BYTES, (byte[]) h264.get(4));

            // The asr* types get recognised text as stage 3, with the text at index 5; the
            // audioVideo* types get an audio append, of which only the decoded bytes are checked.
            if (type.startsWith("asr")) {
                event("agentsdk.asr_request.text", agentId, eventId, "text", "what is this");
                List<Object> asr = call(type);
                assertEquals(3, asr.get(3));
                assertEquals("what is this", asr.get(5));
            } else {
                event("agentsdk.audio_request.append", agentId, eventId, "audio", BASE64);
                assertArrayEquals(BYTES, (byte[]) call(type).get(4));
            }
            ((AgentSdkResponse) response(h264)).onError(eventId, 1, "done");
            reply("agentsdk.error", agentId, "cid-" + agentId, eventId);
        }
    }

    @Test
    void stateGreetFunctionCallAndHistoriesReachTheCallback() throws Exception {
        connect("app-expose", s -> { });
        online("robot-expose", "asr2llm");
        call("online");
        event("agentsdk.state_request.meta", "robot-expose", "event-state", "stateName", "battery", "stateValue", "80");
        // A state call records the name, agent id, event id, state name and state value in that
        // order, with the value still the string "80".
        assertEquals(List.of("state", "robot-expose", "event-state", "battery", "80"), call("state"));

        event("agentsdk.greet_request.signal", "robot-expose", "event-greet", "gender", "f");
        List<Object> greet = call("greet");
        // Event keys beyond the envelope, such as gender, arrive in an AgentParam at index 3.
        assertEquals("f", ((AgentParam) greet.get(3)).getString("gender"));
        ((GreetResponse) response(greet)).onGreetTtsDelta("event-greet", "Hello!");
        assertEquals("Hello!", reply("agentsdk.greet_response.tts.delta", "robot-expose", "cid-robot-expose", "event-greet").getString("text"));
        event("agentsdk.greet_request.face", "robot-expose", "event-face", "faceId", "face-1");
        assertEquals("face-1", ((AgentParam) call("face").get(3)).getString("faceId"));
        event("agentsdk.greet_request.video", "robot-expose", "event-video", "videoH264", BASE64, "isKeyFrame", true, "localTs", 42);
        List<Object> video = call("video");
        assertArrayEquals(BYTES, (byte[]) video.get(4));
        // The JSON integer 42 reaches the callback as a Long, hence 42L; List.equals would fail
        // against an Integer, because Integer.equals(Long) is false.
        assertEquals(List.of(2, true, 42L), List.of(video.get(3), video.get(5), video.get(6)));

        event("agentsdk.function_call.expose", "robot-expose", "event-fc",
                "functionCall", JSONObject.of("name", "lights", "arguments", JSONObject.of("on", true)));
        List<Object> functionCall = call("functionCall");
        FunctionCallInfo info = (FunctionCallInfo) functionCall.get(3);
        assertEquals("lights", info.getName());
        // The arguments object reaches FunctionCallInfo as a JSON string, so it is parsed back
        // before reading on.
        assertEquals(true, JSONObject.parseObject(info.getArguments()).getBoolean("on"));
        ((Asr2LlmResponse) response(functionCall)).onArbiter("event-fc", "accept", null);
        assertEquals("accept", reply("agentsdk.function_call.arbiter", "robot-expose", "cid-robot-expose", "event-fc").getString("decision"));

        // histories given as a string rather than a list of entries.
        event("agentsdk.histories.expose", "robot-expose", "event-bad", "histories", "not a list");
        event("agentsdk.histories.expose", "robot-expose", "event-hist",
                "histories", List.of(JSONObject.of("role", "user", "content", "hi"), JSONObject.of("role", "assistant", "content", "hello")));
        // The bad histories ran first on the robot's thread and called nothing.
        List<Object> histories = call("histories");
        // Index 2 is the event id, which shows the recorded call came from event-hist and not
        // event-bad.
        assertEquals("event-hist", histories.get(2));
        @SuppressWarnings("unchecked")
        List<HistoryInfo> list = (List<HistoryInfo>) histories.get(3);
        // Each entry keeps its role and content, and the list keeps the order it was sent in.
        assertEquals(List.of("user:hi", "assistant:hello"), list.stream().map(h -> h.getRole() + ":" + h.getContent()).toList());
    }
}
