/*
 * Routes incoming reply and stream messages to callbacks that the SDK's caller registered earlier.
 * Skill and state query replies are found by eventId in their managers. Task-flow acks are found
 * by flowId in AgentSdkTaskFlowMgr and then by kind: start, end and interrupt callbacks belong to
 * the flow, while task callbacks are keyed by eventId. Pull-stream messages are found by pullId in
 * AgentSdkPullStreamMgr, and push-stream messages go to the one PUSH_LISTEN callback held by the
 * AgentSdk. All methods are static and keep no state of their own; when a lookup finds nothing,
 * the message is logged at error level and dropped.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.active.FlowEndCallback;
import com.obvitec.aiem.sdk.active.FlowInterruptCallback;
import com.obvitec.aiem.sdk.active.FlowStartCallback;
import com.obvitec.aiem.sdk.active.FlowTaskCallback;
import com.obvitec.aiem.sdk.active.PullStreamRequest;
import com.obvitec.aiem.sdk.active.PushListenCallback;
import com.obvitec.aiem.sdk.active.SkillQueryCallback;
import com.obvitec.aiem.sdk.active.StateQueryCallback;
import com.obvitec.aiem.sdk.active.TaskFlowRequest;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.mgr.AgentSdkPullStreamMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkSkillMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkStateMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkTaskFlowMgr;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

/**
 * Supplies the log field used by every not-found and unexpected-type branch below.
 */
@Slf4j
public final class ActiveMsgHandler {

    /**
     * Matches the reply to its query by eventId alone. The callback gets the eventId, the agentId,
     * the reply's skillName and its params.
     */
    public static void handleSkillQueryResponse(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        // The entry is read but not removed here, so whether a repeated reply with the same
        // eventId still reaches a callback depends on AgentSdkSkillMgr.
        SkillQueryCallback queryCallback = AgentSdkSkillMgr.getQueryCallback(eventId);
        if (queryCallback != null) {
            JSONObject params = msg.getJSONObject("skillParam"); // nullable
            AgentParam skillParam = null;
            // A missing skillParam and an empty one are treated the same. For example,
            // {"skillParam":{}} yields a null AgentParam, so the callback only has to test for
            // null.
            if (params != null && !params.isEmpty()) {
                skillParam = new AgentParam(params);
            }
            queryCallback.onResponse(
                    eventId,
                    agentId,
                    msg.getString("skillName"),
                    skillParam
            );
        } else {
            log.error("handleSkillQueryResponse => agentId: {}, eventId: {}, callback not found", agentId, eventId);
        }
    }

    public static void handleStateQueryResponse(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        StateQueryCallback queryCallback = AgentSdkStateMgr.getQueryCallback(eventId);
        if (queryCallback != null) {
            // stateValues is handed over as the raw JSONObject, or null if the key is absent;
            // unlike the skill reply, agentId is only logged and is not passed to the callback.
            JSONObject params = msg.getJSONObject("stateValues");
            queryCallback.onResponse(eventId, params);
        } else {
            log.error("handleStateQueryResponse => agentId: {}, eventId: {}, callback not found", agentId, eventId);
        }
    }

    public static void handleFlowStartRequestAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        // The flow is looked up by flowId alone; for start acks the eventId is only forwarded to
        // the callback.
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            FlowStartCallback flowStartCallback = taskFlowRequest.getStartCallback();
            if (flowStartCallback != null) {
                // success defaults to true when the key is absent, so an ack without it reports
                // code 0. An explicit false maps to -1, and errorMsg is forwarded as is, null when
                // missing, whatever the outcome.
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                flowStartCallback.onStartRequestAck(
                        flowId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleFlowStartRequestAck => agentId: {}, flowId: {}, eventId: {}, flowStartCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowStartRequestAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    public static void handleFlowStartExecuteAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            FlowStartCallback flowStartCallback = taskFlowRequest.getStartCallback();
            if (flowStartCallback != null) {
                // The execute ack ignores msg and always reports code 0 with "success"; the
                // arrival of the message is the only signal used.
                flowStartCallback.onStartExecuteAck(
                        flowId, eventId, 0, "success");
            } else {
                log.error("handleFlowStartExecuteAck => agentId: {}, flowId: {}, eventId: {}, flowStartCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowStartExecuteAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    public static void handleFlowTaskRequestAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            // Task callbacks are looked up per eventId within the flow, so the eventId must match
            // the one used when the task callback was stored.
            FlowTaskCallback flowTaskCallback = taskFlowRequest.getTaskCallback(eventId);
            if (flowTaskCallback != null) {
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                // The task callback stays registered after the request ack, so the execute ack for
                // the same eventId can still find it.
                flowTaskCallback.onTaskRequestAck(
                        flowId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleFlowTaskRequestAck => agentId: {}, flowId: {}, eventId: {}, flowTaskCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowTaskRequestAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    public static void handleFlowTaskExecuteAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            FlowTaskCallback flowTaskCallback = taskFlowRequest.getTaskCallback(eventId);
            if (flowTaskCallback != null) {
                flowTaskCallback.onTaskExecuteAck(
                        flowId, eventId, 0, "success");
                // Removal runs only after the execute ack callback returns. A second execute ack
                // for the same eventId then logs "flowTaskCallback not found", and if
                // onTaskExecuteAck throws, the entry is left in place.
                taskFlowRequest.removeTaskCallback(eventId);
            } else {
                log.error("handleFlowTaskExecuteAck => agentId: {}, flowId: {}, eventId: {}, flowTaskCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowTaskExecuteAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    public static void handleFlowEndRequestAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            // End and interrupt callbacks are per flow, not per eventId, and neither they nor the
            // flow request are removed by these handlers.
            FlowEndCallback flowEndCallback = taskFlowRequest.getEndCallback();
            if (flowEndCallback != null) {
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                flowEndCallback.onEndRequestAck(
                        flowId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleFlowEndRequestAck => agentId: {}, flowId: {}, eventId: {}, flowEndCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowEndRequestAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    public static void handleFlowInterruptRequestAck(AgentSdk agentSdk, String agentId, String flowId, String eventId, JSONObject msg) {
        TaskFlowRequest taskFlowRequest = AgentSdkTaskFlowMgr.getRequest(flowId);
        if (taskFlowRequest != null) {
            FlowInterruptCallback flowInterruptCallback = taskFlowRequest.getInterruptCallback();
            if (flowInterruptCallback != null) {
                // Same mapping as the other request acks: a missing success key means 0, false
                // means -1.
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                flowInterruptCallback.onInterruptRequestAck(
                        flowId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleFlowInterruptRequestAck => agentId: {}, flowId: {}, eventId: {}, flowInterruptCallback not found",
                        agentId, flowId, eventId);
            }
        } else {
            log.error("handleFlowInterruptRequestAck => agentId: {}, flowId: {}, eventId: {}, taskFlowRequest not found",
                    agentId, flowId, eventId);
        }
    }

    // 推流消息不走 request callback，统一交给 PUSH_LISTEN 回调处理
    public static void handlePushStreamStart(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        // The callback is fetched under PUSH_LISTEN but its own reported type is still checked
        // before the cast. An object stored there that reports another type is logged instead of
        // causing a ClassCastException.
        PassiveCallback robotCallback = agentSdk.getRobotCallback(AgentCallbackType.PUSH_LISTEN);
        if (robotCallback != null) {
            AgentCallbackType callbackType = robotCallback.getCallbackType();
            // Push events are passed as numeric codes: 1 for start, 2 for an H.264 chunk, 3 for an
            // image, 4 for end. Start and end carry no data, false for the key-frame flag and -1
            // as the timestamp.
            switch (callbackType) {
                case PUSH_LISTEN:
                    ((PushListenCallback)robotCallback).onRequest(
                            agentId, eventId, 1,
                            null, false, -1L);
                    break;
                default:
                    log.error("from agentGw handlePushStreamStart => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        } else {
            log.error("handlePushStreamStart => agentId: {}, eventId: {}, callback not found", agentId, eventId);
        }
    }

    public static void handlePushStreamAppend(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        PassiveCallback robotCallback = agentSdk.getRobotCallback(AgentCallbackType.PUSH_LISTEN);
        if (robotCallback != null) {
            AgentCallbackType callbackType = robotCallback.getCallbackType();
            switch (callbackType) {
                case PUSH_LISTEN:
                    // The presence of the videoH264 key decides the code. For example,
                    // {"videoH264":...,"isKeyFrame":true,"localTs":...} gives code 2 with those
                    // values, while a message without videoH264 gives code 3 with the videoImage
                    // bytes, false and -1. isKeyFrame reads as false when missing.
                    if (msg.containsKey("videoH264")) {
                        ((PushListenCallback)robotCallback).onRequest(
                                agentId,
                                eventId,
                                2,
                                msg.getBytes("videoH264"),
                                msg.getBooleanValue("isKeyFrame"),
                            msg.getLong("localTs"));
                    } else {
                        ((PushListenCallback)robotCallback).onRequest(
                                agentId,
                                eventId,
                                3,
                                msg.getBytes("videoImage"),
                                false,
                                -1L);
                    }
                    break;
                default:
                    log.error("from agentGw handlePushStreamAppend => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        } else {
            log.error("handlePushStreamAppend => agentId: {}, eventId: {}, callback not found", agentId, eventId);
        }
    }

    public static void handlePushStreamEnd(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        PassiveCallback robotCallback = agentSdk.getRobotCallback(AgentCallbackType.PUSH_LISTEN);
        if (robotCallback != null) {
            AgentCallbackType callbackType = robotCallback.getCallbackType();
            switch (callbackType) {
                // End is reported through the same onRequest method with code 4; nothing is
                // unregistered here.
                case PUSH_LISTEN:
                    ((PushListenCallback)robotCallback).onRequest(
                            agentId,
                            eventId,
                            4,
                            null,
                            false,
                            -1L);
                    break;
                default:
                    log.error("from agentGw handlePushStreamEnd => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        } else {
            log.error("handlePushStreamEnd => agentId: {}, eventId: {}, callback not found", agentId, eventId);
        }
    }

    public static void handlePullStartRequestAck(AgentSdk agentSdk, String agentId, String pullId, JSONObject msg) {
        // Pull requests are keyed by pullId, and these handlers use no eventId.
        PullStreamRequest pullStreamRequest = AgentSdkPullStreamMgr.getRequest(pullId);
        if (pullStreamRequest != null) {
            // The ack ignores msg and always reports 0 with "success". Unlike the flow handlers,
            // the start callback is not null-checked, so a pull request must carry one before its
            // ack arrives.
            pullStreamRequest.getStartCallback().onStartRequestAck(
                    pullId, 0, "success");
            // updateTs is called after every handled pull message, and only once the callback has
            // returned, so an exception in the callback skips it.
            pullStreamRequest.updateTs();
        } else {
            log.error("handlePullStartRequestAck => agentId: {}, pullId: {}, callback not found", agentId, pullId);
        }
    }

    public static void handlePullStreamAppend(AgentSdk agentSdk, String agentId, String pullId, JSONObject msg) {
        PullStreamRequest pullStreamRequest = AgentSdkPullStreamMgr.getRequest(pullId);
        if (pullStreamRequest != null) {
            // Pulled frames are delivered through the start callback with the fixed code 2,
            // matching the push H.264 code. Only the videoH264 payload is read; there is no image
            // variant for pulls.
            pullStreamRequest.getStartCallback().onStream(
                    pullId,
                    2,
                    msg.getBytes("videoH264"),
                    msg.getBooleanValue("isKeyFrame"),
                    msg.getLong("localTs"));
            pullStreamRequest.updateTs();
        } else {
            log.error("handlePullStreamAppend => agentId: {}, pullId: {}, callback not found", agentId, pullId);
        }
    }

    public static void handlePullEndRequestAck(AgentSdk agentSdk, String agentId, String pullId, JSONObject msg) {
        PullStreamRequest pullStreamRequest = AgentSdkPullStreamMgr.getRequest(pullId);
        if (pullStreamRequest != null) {
            // The end ack uses the end callback without a null check, and the pull request is not
            // removed from AgentSdkPullStreamMgr here.
            pullStreamRequest.getEndCallback().onEndRequestAck(
                    pullId, 0, "success");
            pullStreamRequest.updateTs();
        } else {
            log.error("handlePullEndRequestAck => agentId: {}, pullId: {}, callback not found", agentId, pullId);
        }
    }

    public static void handlePullKeepaliveRequestAck(AgentSdk agentSdk, String agentId, String pullId, JSONObject msg) {
        PullStreamRequest pullStreamRequest = AgentSdkPullStreamMgr.getRequest(pullId);
        if (pullStreamRequest != null) {
            // itemId is echoed from the message, or null if absent, while the result is always 0
            // with "success".
            pullStreamRequest.getKeepaliveCallback().onKeepaliveRequestAck(
                    pullId, msg.getString("itemId"), 0, "success");
            pullStreamRequest.updateTs();
        } else {
            log.error("handlePullKeepaliveRequestAck => agentId: {}, pullId: {}, callback not found", agentId, pullId);
        }
    }
}
