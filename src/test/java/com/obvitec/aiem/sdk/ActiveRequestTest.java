/*
 * Drives the requests the SDK starts itself against the GatewayStub: a test calls a request
 * method, reads the frame it produced with frame, answers with send, and checks the callback's
 * record with call. Frames and callbacks are both read strictly in order, so each test consumes
 * every frame it causes, even ones it does not inspect, and the next read is then the one
 * expected. Robots whose events reach callbacks are passed to track, so the base class takes them
 * offline after the test. Each callback here records a name first, which call matches against.
 */
package com.obvitec.aiem.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSONObject;
import com.obvitec.aiem.sdk.active.FlowEndCallback;
import com.obvitec.aiem.sdk.active.FlowInterruptCallback;
import com.obvitec.aiem.sdk.active.FlowStartCallback;
import com.obvitec.aiem.sdk.active.FlowTaskCallback;
import com.obvitec.aiem.sdk.active.PullStreamEndCallback;
import com.obvitec.aiem.sdk.active.PullStreamKeepaliveCallback;
import com.obvitec.aiem.sdk.active.PullStreamRequest;
import com.obvitec.aiem.sdk.active.PullStreamStartCallback;
import com.obvitec.aiem.sdk.active.PushListenCallback;
import com.obvitec.aiem.sdk.active.SkillQueryCallback;
import com.obvitec.aiem.sdk.active.StateQueryCallback;
import com.obvitec.aiem.sdk.active.TaskFlowRequest;
import com.obvitec.aiem.sdk.enums.FlowMode;
import com.obvitec.aiem.sdk.extskill.ExtSkillInvokeCallback;
import com.obvitec.aiem.sdk.extskill.ExtSkillQueryCallback;
import com.obvitec.aiem.sdk.extskill.ExtSkillRequest;
import com.obvitec.aiem.sdk.teleop.TeleopEnterCallback;
import com.obvitec.aiem.sdk.teleop.TeleopExitCallback;
import com.obvitec.aiem.sdk.teleop.TeleopKeepaliveCallback;
import com.obvitec.aiem.sdk.teleop.TeleopRequest;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The SDK's own requests go out, and the gateway's answers reach their callbacks. */
class ActiveRequestTest extends GatewayTestBase {
    /**
     * Three arbitrary bytes that the gateway sends as BASE64 in a media field; tests compare the
     * bytes a callback received with assertArrayEquals, because List equality would compare arrays
     * by reference.
     */
    private static final byte[] BYTES = {9, 8, 7};
    private static final String BASE64 = Base64.getEncoder().encodeToString(BYTES);

    /**
     * Shared by both skill-query calls. It records only the token entry of the skill's parameters,
     * or null when no parameters arrived, which record accepts because it builds lists with
     * Arrays.asList.
     */
    private final SkillQueryCallback skillCallback = new SkillQueryCallback() {
        @Override
        public void onResponse(String eventId, String agentId, String skillName, AgentParam params) {
            record("skill", eventId, agentId, skillName, params == null ? null : params.getString("token"));
        }

        @Override
        public void onError(String eventId, int code, String msg) {
            record("skillError", eventId, code);
        }
    };

    /**
     * Returns a fresh callback for each flow start. Both acks record flowId, eventId, result code
     * and message, so tests can pick fields by position.
     */
    private FlowStartCallback startCallback() {
        return new FlowStartCallback() {
            @Override
            public void onStartRequestAck(String flowId, String eventId, int result, String message) {
                record("startAck", flowId, eventId, result, message);
            }

            @Override
            public void onStartExecuteAck(String flowId, String eventId, int result, String message) {
                record("startExecute", flowId, eventId, result, message);
            }
        };
    }

    /**
     * The four push events map to data types in the callback: start gives 1, a videoH264 append 2,
     * a videoImage append 3 and end 4. The append's localTs is sent as the int 5 and arrives as
     * the long 5L, and the Base64 text arrives decoded. Start is compared only on its first four
     * entries, so its payload and later entries are not checked.
     */
    @Test
    void pushStreamReachesThePushListener() throws Exception {
        connect("app-push", s -> s.registerPushListen(new PushListenCallback(s) {
            @Override
            public void onRequest(String agentId, String eventId, int type, byte[] data, boolean isKeyFrame, long localTs) {
                record("push", agentId, eventId, type, data, isKeyFrame, localTs);
            }
        }));
        // The push events borrow a worker thread for this agent, so it is tracked for the offline
        // event sent after the test.
        track("robot-push");
        send("agentsdk.push_stream.start", "agentId", "robot-push", "eventId", "push-1");
        assertEquals(List.of("push", "robot-push", "push-1", 1), call("push").subList(0, 4));
        send("agentsdk.push_stream.append", "agentId", "robot-push", "eventId", "push-1", "videoH264", BASE64, "isKeyFrame", true, "localTs", 5);
        List<Object> h264 = call("push");
        // Indexes 3, 5 and 6 hold type, key-frame flag and timestamp; index 4, the byte array, is
        // checked on its own below.
        assertEquals(List.of(2, true, 5L), List.of(h264.get(3), h264.get(5), h264.get(6)));
        assertArrayEquals(BYTES, (byte[]) h264.get(4));
        send("agentsdk.push_stream.append", "agentId", "robot-push", "eventId", "push-1", "videoImage", BASE64);
        List<Object> image = call("push");
        assertEquals(3, image.get(3));
        assertArrayEquals(BYTES, (byte[]) image.get(4));
        send("agentsdk.push_stream.end", "agentId", "robot-push", "eventId", "push-1");
        assertEquals(4, call("push").get(3));
    }

    /**
     * querySkill returns the eventId it put on the request frame, and the response reaches
     * skillCallback by that eventId. The skillParam object comes back as an AgentParam, from which
     * the callback reads token. With a null client the callback's onError gets code 1050 together
     * with the eventId that querySkill returned, and the test reads no frame for it.
     */
    @Test
    void skillQueryAnswersByEventIdAndFailsWithoutAClient() throws Exception {
        connect("app-skill", s -> { });
        track("robot-skill");
        String eventId = sdk.getSkillQueryRequest().querySkill(sdk.getLinkskyClient(), "robot-skill", "weather", skillCallback, 1000);
        JSONObject request = frame("agentsdk.skill_query.request");
        assertEquals(List.of(eventId, "weather"), List.of(request.getString("eventId"), request.getString("skillName")));
        send("agentsdk.skill_query.response", "agentId", "robot-skill", "eventId", eventId,
                "skillName", "weather", "skillType", "api", "skillParam", JSONObject.of("token", "t-1"));
        assertEquals(List.of("skill", eventId, "robot-skill", "weather", "t-1"), call("skill"));

        String failed = sdk.getSkillQueryRequest().querySkill(null, "robot-skill", "weather", skillCallback, 1000);
        assertEquals(List.of("skillError", failed, 1050), call("skillError"));
    }

    /**
     * The state names go out as the JSON array stateNames, and the response must echo the
     * request's eventId; its stateValues object reaches the callback as a Map equal to
     * Map.of("battery", 80).
     */
    @Test
    void stateQueryAnswersWithTheStateValues() throws Exception {
        connect("app-state-query", s -> { });
        track("robot-state-query");
        sdk.getStateQueryRequest().queryState(sdk.getLinkskyClient(), "robot-state-query", List.of("battery"), new StateQueryCallback() {
            @Override
            public void onResponse(String eventId, Map<String, Object> values) {
                record("state", eventId, values);
            }

            @Override
            public void onError(String eventId, int code, String msg) {
                record("stateError", eventId, code);
            }
        }, 1000);
        JSONObject request = frame("agentsdk.state_query.request");
        assertEquals(List.of("battery"), request.getJSONArray("stateNames"));
        send("agentsdk.state_query.response", "agentId", "robot-state-query", "eventId", request.getString("eventId"),
                "stateValues", JSONObject.of("battery", 80));
        assertEquals(List.of("state", request.getString("eventId"), Map.of("battery", 80)), call("state"));
    }

    /**
     * The flow is registered with the SDK before its first request, so acks carrying flowId flow-1
     * can be routed to it. An ack with no success field yields result 0, and an execute ack also
     * the message success; an ack with success false yields result -1 and its errorMsg as the
     * message. The start payload is given as JSON text and goes out as a nested object, not as a
     * string.
     */
    @Test
    void taskFlowAcksReachTheirCallbacks() throws Exception {
        connect("app-flow", s -> { });
        track("robot-flow");
        TaskFlowRequest flow = new TaskFlowRequest(sdk, "robot-flow", "flow-1");
        sdk.registerTaskFlow(flow);
        String startId = flow.startRequest("{\"scene\":\"tour\"}", startCallback(), 1000);
        assertEquals("tour", frame("agentsdk.flow_start.request").getJSONObject("payload").getString("scene"));
        send("agentsdk.flow_start.request_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", startId);
        // The start ack is compared on its first four entries only, so its message is not checked.
        assertEquals(List.of("startAck", "flow-1", startId, 0), call("startAck").subList(0, 4));
        send("agentsdk.flow_start.execute_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", startId);
        assertEquals(List.of("startExecute", "flow-1", startId, 0, "success"), call("startExecute"));

        String taskId = flow.taskRequest("{\"step\":1}", new FlowTaskCallback() {
            @Override
            public void onTaskRequestAck(String flowId, String eventId, int result, String message) {
                record("taskAck", flowId, eventId, result, message);
            }

            @Override
            public void onTaskExecuteAck(String flowId, String eventId, int result, String message) {
                record("taskExecute", flowId, eventId, result, message);
            }
        }, 1000);
        // The task request's frame carries the same eventId that taskRequest returned, which is
        // the id its acks must echo.
        assertEquals(taskId, frame("agentsdk.flow_task.request").getString("eventId"));
        send("agentsdk.flow_task.request_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", taskId, "success", false, "errorMsg", "busy");
        assertEquals(List.of("taskAck", "flow-1", taskId, -1, "busy"), call("taskAck"));
        send("agentsdk.flow_task.execute_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", taskId);
        assertEquals(List.of("taskExecute", "flow-1", taskId, 0, "success"), call("taskExecute"));

        String endId = flow.endRequest(new FlowEndCallback() {
            @Override
            public void onEndRequestAck(String flowId, String eventId, int result, String message) {
                record("endAck", flowId, eventId, result);
            }
        }, 1000);
        // The end and interrupt frames are read only to keep the frame queue in step; their acks
        // are matched by the eventId each call returned.
        frame("agentsdk.flow_end.request");
        send("agentsdk.flow_end.request_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", endId);
        assertEquals(List.of("endAck", "flow-1", endId, 0), call("endAck"));
        String interruptId = flow.interruptRequest(new FlowInterruptCallback() {
            @Override
            public void onInterruptRequestAck(String flowId, String eventId, int result, String message) {
                record("interruptAck", flowId, eventId, result);
            }
        }, 1000);
        frame("agentsdk.flow_interrupt.request");
        send("agentsdk.flow_interrupt.request_ack", "agentId", "robot-flow", "flowId", "flow-1", "eventId", interruptId);
        assertEquals(List.of("interruptAck", "flow-1", interruptId, 0), call("interruptAck"));
    }

    /**
     * A SIMPLE-mode flow answers an empty payload and an unparsable one straight away with
     * startAck result 1001. No robot event is sent to a worker here, so nothing is tracked.
     */
    @Test
    void badFlowPayloadsAnswerAtOnceAndSendNothing() throws Exception {
        connect("app-flow-payload", s -> { });
        TaskFlowRequest simple = new TaskFlowRequest(sdk, "robot-flow-payload", "flow-simple", FlowMode.SIMPLE);
        sdk.registerTaskFlow(simple);
        simple.startRequest("", startCallback(), 1000);
        assertEquals(1001, call("startAck").get(3));
        simple.startRequest("{not json", startCallback(), 1000);
        assertEquals(1001, call("startAck").get(3));
        simple.startRequest("{\"ok\":true}", startCallback(), 1000);
        // frame returns the next frame the SDK sent, so finding the ok payload here shows that the
        // two refused starts produced no frame.
        assertTrue(frame("agentsdk.flow_start.request").getJSONObject("payload").getBoolean("ok"));
    }

    /**
     * The request is built with 60 and 15, and only 15 is checked, as the frame's frameRate. The
     * start ack and the stream events are matched by the pullId pull-1 sent as eventId, and the
     * stream reaches onStream with type 2 for videoH264, the decoded bytes and localTs as a long.
     */
    @Test
    void pullStreamAcksAndStreamReachTheirCallbacks() throws Exception {
        connect("app-pull", s -> { });
        track("robot-pull");
        PullStreamRequest pull = new PullStreamRequest(sdk, "robot-pull", "pull-1", 60, 15);
        sdk.registerPullStream(pull);
        pull.startRequest(new PullStreamStartCallback() {
            @Override
            public void onStartRequestAck(String pullId, int result, String message) {
                record("pullStart", pullId, result);
            }

            @Override
            public void onStream(String pullId, int type, byte[] data, boolean isKeyFrame, long localTs) {
                record("pullStream", pullId, type, data, isKeyFrame, localTs);
            }
        }, 1000);
        assertEquals(15, frame("agentsdk.pull_start.request").getIntValue("frameRate"));
        send("agentsdk.pull_start.request_ack", "agentId", "robot-pull", "eventId", "pull-1");
        assertEquals(List.of("pullStart", "pull-1", 0), call("pullStart"));
        send("agentsdk.pull_stream.append", "agentId", "robot-pull", "eventId", "pull-1", "videoH264", BASE64, "isKeyFrame", true, "localTs", 77);
        List<Object> stream = call("pullStream");
        assertArrayEquals(BYTES, (byte[]) stream.get(3));
        // Positions here are one lower than in the push test, since onStream has no eventId
        // argument.
        assertEquals(List.of(2, true, 77L), List.of(stream.get(2), stream.get(4), stream.get(5)));

        pull.keepaliveRequest(new PullStreamKeepaliveCallback() {
            @Override
            public void onKeepaliveRequestAck(String pullId, String itemId, int result, String message) {
                record("pullKeepalive", pullId, itemId, result);
            }
        }, 1000);
        // The keepalive's itemId is made by the SDK, so the test reads it from the frame and
        // echoes it back in the ack, and the callback receives that same itemId.
        String itemId = frame("agentsdk.pull_keepalive.request").getString("itemId");
        send("agentsdk.pull_keepalive.request_ack", "agentId", "robot-pull", "eventId", "pull-1", "itemId", itemId);
        assertEquals(List.of("pullKeepalive", "pull-1", itemId, 0), call("pullKeepalive"));
        pull.endRequest(new PullStreamEndCallback() {
            @Override
            public void onEndRequestAck(String pullId, int result, String message) {
                record("pullEnd", pullId, result);
            }
        }, 1000);
        frame("agentsdk.pull_end.request");
        send("agentsdk.pull_end.request_ack", "agentId", "robot-pull", "eventId", "pull-1");
        assertEquals(List.of("pullEnd", "pull-1", 0), call("pullEnd"));
    }

    /**
     * Teleop frames and acks name the robot in sn instead of agentId, and acks are routed by
     * teleopId plus the eventId each call returned. enter and startAudio are called with null as
     * their first argument. The audio calls take no callback and are checked only through their
     * frames: start, a delta with the Base64 audio, then done, the delta and done carrying the
     * eventId that startAudio returned.
     */
    @Test
    void teleopAcksNamingTheRobotInSnReachTheirCallbacks() throws Exception {
        connect("app-teleop", s -> { });
        track("robot-teleop");
        TeleopRequest teleop = new TeleopRequest(sdk, "robot-teleop", "teleop-1");
        sdk.registerTeleop(teleop);
        String enterId = teleop.enter(null, new TeleopEnterCallback() {
            @Override
            public void onEnterAck(String teleopId, String eventId, int code, String msg) {
                record("enterAck", teleopId, eventId, code);
            }
        }, 1000);
        assertEquals("robot-teleop", frame("agentsdk.teleop.enter").getString("sn"));
        send("agentsdk.teleop.enter_ack", "sn", "robot-teleop", "teleopId", "teleop-1", "eventId", enterId);
        assertEquals(List.of("enterAck", "teleop-1", enterId, 0), call("enterAck"));

        String audioId = teleop.startAudio(null);
        frame("agentsdk.teleop_audio.start");
        // A gain of 25 goes out as 10.0 in the delta frame, as the next assertion checks.
        teleop.appendAudioDelta(audioId, BASE64, 25);
        JSONObject delta = frame("agentsdk.teleop_audio.delta");
        assertEquals(List.of(audioId, BASE64, 10.0), List.of(delta.getString("eventId"), delta.getString("audio"), delta.getDoubleValue("gain")));
        teleop.doneAudio(audioId);
        assertEquals(audioId, frame("agentsdk.teleop_audio.done").getString("eventId"));

        String keepaliveId = teleop.keepalive(new TeleopKeepaliveCallback() {
            @Override
            public void onKeepaliveAck(String teleopId, String eventId, int code, String msg) {
                record("keepaliveAck", teleopId, eventId, code, msg);
            }
        }, 1000);
        frame("agentsdk.teleop.keepalive");
        // An ack with success false gives code -1 and its errorMsg as the message, as the flow
        // task ack does.
        send("agentsdk.teleop.keepalive_ack", "sn", "robot-teleop", "teleopId", "teleop-1", "eventId", keepaliveId,
                "success", false, "errorMsg", "lost");
        assertEquals(List.of("keepaliveAck", "teleop-1", keepaliveId, -1, "lost"), call("keepaliveAck"));
        String exitId = teleop.exit(new TeleopExitCallback() {
            @Override
            public void onExitAck(String teleopId, String eventId, int code, String msg) {
                record("exitAck", teleopId, eventId, code);
            }
        }, 1000);
        frame("agentsdk.teleop.exit");
        send("agentsdk.teleop.exit_ack", "sn", "robot-teleop", "teleopId", "teleop-1", "eventId", exitId);
        assertEquals(List.of("exitAck", "teleop-1", exitId, 0), call("exitAck"));
    }

    /**
     * One ExtSkillRequest, registered under requestId request-1, carries both the query and the
     * invoke; results are matched by requestId and the eventId each call returned. The query's
     * output object reaches the callback as an AgentParam, and the invoke's input AgentParam goes
     * out as the JSON object input. A report_state event reaches onState with stateName as status
     * and stateValue as message.
     */
    @Test
    void externalSkillResultsReachTheirCallbacks() throws Exception {
        connect("app-ext-skill", s -> { });
        track("robot-ext");
        ExtSkillRequest ext = new ExtSkillRequest(sdk, "robot-ext", "request-1");
        sdk.registerExtSkill(ext);
        String queryId = ext.query(new ExtSkillQueryCallback() {
            @Override
            public void onQueryResult(String agentId, String requestId, String eventId, int code, String message, AgentParam output) {
                record("queryResult", agentId, requestId, eventId, code, output.getString("skills"));
            }
        }, 1000);
        assertEquals("request-1", frame("agentsdk.ext_skill.query").getString("requestId"));
        send("agentsdk.ext_skill.query_result", "agentId", "robot-ext", "requestId", "request-1", "eventId", queryId,
                "output", JSONObject.of("skills", "dance"));
        assertEquals(List.of("queryResult", "robot-ext", "request-1", queryId, 0, "dance"), call("queryResult"));

        String invokeId = ext.invoke("dance", AgentParam.create().setString("speed", "fast"), new ExtSkillInvokeCallback() {
            @Override
            public void onInvokeAck(String agentId, String requestId, String eventId, int code, String message) {
                record("invokeAck", requestId, eventId, code);
            }

            @Override
            public void onState(String agentId, String requestId, String eventId, String status, String message) {
                record("state", requestId, status, message);
            }

            @Override
            public void onInvokeResult(String agentId, String requestId, String eventId, int code, String message, AgentParam output) {
                record("invokeResult", requestId, code, message, output);
            }
        }, 1000);
        assertEquals("fast", frame("agentsdk.ext_skill.invoke").getJSONObject("input").getString("speed"));
        send("agentsdk.ext_skill.invoke_ack", "agentId", "robot-ext", "requestId", "request-1", "eventId", invokeId);
        assertEquals(List.of("invokeAck", "request-1", invokeId, 0), call("invokeAck"));
        send("agentsdk.ext_skill.report_state", "agentId", "robot-ext", "requestId", "request-1", "eventId", invokeId,
                "stateName", "running", "stateValue", "half");
        assertEquals(List.of("state", "request-1", "running", "half"), call("state"));
        // With success false the callback gets code -1, the errorMsg and a null output even though
        // the event carries one; the expected list uses Arrays.asList because List.of rejects
        // null.
        send("agentsdk.ext_skill.invoke_result", "agentId", "robot-ext", "requestId", "request-1", "eventId", invokeId,
                "success", false, "errorMsg", "fell", "output", JSONObject.of("skills", "x"));
        assertEquals(Arrays.asList("invokeResult", "request-1", -1, "fell", null), call("invokeResult"));
    }

    /**
     * After release, and once the client reports closed, startRequest answers at once with
     * startAck result 1000 and the eventId it returned. take finding nothing within 200 ms shows
     * no frame went out in that time. No agent is tracked, as no robot event was sent.
     */
    @Test
    void requestsAfterReleaseAnswerAtOnceAndSendNothing() throws Exception {
        connect("app-released", s -> { });
        TaskFlowRequest flow = new TaskFlowRequest(sdk, "robot-released", "flow-released");
        sdk.registerTaskFlow(flow);
        sdk.release();
        await(() -> sdk.getLinkskyClient().isClosed());
        String eventId = flow.startRequest("{}", startCallback(), 1000);
        assertEquals(List.of("startAck", "flow-released", eventId, 1000), call("startAck").subList(0, 4));
        assertNull(gateway.take(200));
    }
}
