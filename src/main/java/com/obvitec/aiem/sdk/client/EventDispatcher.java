/*
 * Routes each message received from the agent gateway to the handler for its event type, logging
 * it along the way. dispatchEvent is a single switch with four kinds of target. Media, ASR/TTS,
 * state-meta, greeting, function-call and history events go to MsgHandler. Query responses, flow
 * acks and push/pull stream events go to ActiveMsgHandler. Teleop acks go to TeleopMsgHandler, and
 * external-skill messages go to ExtSkillMsgHandler. Correlation ids such as flowId, teleopId and
 * requestId are read from msg here and passed alongside it. For bulky append events the handler
 * runs first, and then the binary field is removed from msg in place so the log line carries only
 * the rest.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

/**
 * The class holds no state, only one static entry point; the Lombok annotation supplies the log
 * field that every branch writes to.
 */
@Slf4j
public final class EventDispatcher {

    /**
     * Takes the decoded event type plus its identifiers; text appears only in log lines, while msg
     * is passed to every handler. linkskyClient and robotCid are forwarded only to some MsgHandler
     * calls. A null event makes the enum switch throw NullPointerException, and an event type
     * without a case falls to the default branch.
     */
    public static void dispatchEvent(AgentSdk agentSdk, LinkskyClient linkskyClient, AgentEventType event, String agentId, String robotCid, String eventId, String text, JSONObject msg) {
        switch (event) {
            // For non-append events the log line is written before the handler call, so it appears
            // even if the handler throws.
            case AGENTSDK_AUDIO_REQUEST_START:
                log.info("from agentGw {} {} vadStart => {}", agentId, eventId, text);
                MsgHandler.handleAudioRequestStart(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            case AGENTSDK_AUDIO_REQUEST_APPEND: {
                // The audio bytes are read out of msg before the key is removed and are passed to
                // the handler as a separate argument, along with msg itself.
                var audio = msg.getBytes("audio");
                MsgHandler.handleAudioRequestAppend(agentSdk, agentId, eventId, audio, msg);
                // Removing the key mutates the caller's msg object, so any code that reads msg
                // after dispatch no longer sees the audio field.
                msg.remove("audio");
                // 防止audio的字节数组过大, 避免audioAppend日志过大
                log.info("from agentGw {} {} audioAppend => {}", agentId, eventId, msg);
                break;
            }
            case AGENTSDK_AUDIO_REQUEST_COMMIT:
                log.info("from agentGw {} {} vadEnd => {}", agentId, eventId, text);
                MsgHandler.handleAudioRequestCommit(agentSdk, linkskyClient, agentId, eventId, msg);
                break;
            case AGENTSDK_VIDEO_IMAGE_REQUEST_APPEND:
                // The removal must stay after this call: the handler receives this same msg
                // object, and removing the frame first would take it away before the handler runs.
                MsgHandler.handleVideoImageRequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
                msg.remove("videoImage");
                // 防止videoImage的字节数组过大, 避免videoImageAppend日志过大
                log.info("from agentGw {} {} videoImageAppend => {}", agentId, eventId, msg.toJSONString());
                break;
            case AGENTSDK_VIDEO_H264_REQUEST_APPEND:
                // Same order as the image case: hand the full message to the handler first, then
                // strip videoH264 so only the remaining fields are logged.
                MsgHandler.handleVideoH264RequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
                msg.remove("videoH264");
                // 防止videoH264的字节数组过大, 避免videoH264Append日志过大
                log.info("from agentGw {} {} videoH264Append => {}", agentId, eventId, msg.toJSONString());
                break;
            case AGENTSDK_ASR_REQUEST_TEXT:
                log.info("from agentGw {} {} asrText => {}", agentId, eventId, text);
                MsgHandler.handleAsrRequestText(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            case AGENTSDK_TTS_REQUEST_TEXT:
                log.info("from agentGw {} {} ttsText => {}", agentId, eventId, text);
                MsgHandler.handleTtsRequestText(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            case AGENTSDK_STATE_REQUEST_META:
                log.info("from agentGw {} {} stateRequestMeta => {}", agentId, eventId, text);
                MsgHandler.handleStateRequestMeta(agentSdk, agentId, eventId, msg);
                break;
            case AGENTSDK_GREET_REQUEST_SIGNAL:
                log.info("from agentGw {} {} greetRequestSignal => {}", agentId, eventId, text);
                MsgHandler.handleGreetRequestSignal(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            case AGENTSDK_GREET_REQUEST_FACE:
                log.info("from agentGw {} {} greetRequestFace => {}", agentId, eventId, text);
                MsgHandler.handleGreetRequestFace(agentSdk, agentId, eventId, msg);
                break;
            case AGENTSDK_GREET_REQUEST_VIDEO:
                log.info("from agentGw {} {} greetRequestVideo => {}", agentId, eventId, text);
                MsgHandler.handleGreetRequestVideo(agentSdk, agentId, eventId, msg);
                break;
            // Responses to earlier queries go to ActiveMsgHandler with neither linkskyClient nor
            // robotCid, so those handlers work from agentSdk and msg alone.
            case AGENTSDK_SKILL_QUERY_RESPONSE:
                log.info("from agentGw {} {} skillQueryResponse => {}", agentId, eventId, text);
                ActiveMsgHandler.handleSkillQueryResponse(agentSdk, agentId, eventId, msg);
                break;
            case AGENTSDK_STATE_QUERY_RESPONSE:
                log.info("from agentGw {} {} stateQueryResponse => {}", agentId, eventId, text);
                ActiveMsgHandler.handleStateQueryResponse(agentSdk, agentId, eventId, msg);
                break;
            case AGENTSDK_FLOW_START_REQUEST_ACK: {
                // flowId is read from the payload once and used both in the log and as the
                // handler's own argument; if the key is absent, getString yields null and null is
                // passed on.
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowStartRequestAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowStartRequestAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_FLOW_START_EXECUTE_ACK: {
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowStartExecuteAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowStartExecuteAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_FLOW_TASK_REQUEST_ACK: {
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowTaskRequestAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowTaskRequestAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_FLOW_TASK_EXECUTE_ACK: {
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowTaskExecuteAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowTaskExecuteAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_FLOW_END_REQUEST_ACK: {
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowEndRequestAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowEndRequestAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_FLOW_INTERRUPT_REQUEST_ACK: {
                var flowId = msg.getString("flowId");
                log.info("from agentGw {} {} {} flowInterruptRequestAck => {}", agentId, flowId, eventId, text);
                ActiveMsgHandler.handleFlowInterruptRequestAck(agentSdk, agentId, flowId, eventId, msg);
                break;
            }
            case AGENTSDK_PUSH_STREAM_START: {
                log.info("from agentGw {} {} pushStreamStart => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePushStreamStart(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_PUSH_STREAM_APPEND: {
                // As with the other append events, the handler sees the full message before
                // videoH264 is stripped for logging.
                ActiveMsgHandler.handlePushStreamAppend(agentSdk, agentId, eventId, msg);
                msg.remove("videoH264");
                // 防止videoH264的字节数组过大, 避免pushStreamAppend日志过大
                log.info("from agentGw {} {} pushStreamAppend => {}", agentId, eventId, msg.toJSONString());
                break;
            }
            case AGENTSDK_PUSH_STREAM_END: {
                log.info("from agentGw {} {} pushStreamEnd => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePushStreamEnd(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_PULL_START_REQUEST_ACK: {
                log.info("from agentGw {} {} pullStartRequestAck => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePullStartRequestAck(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_PULL_STREAM_APPEND: {
                log.info("from agentGw {} {} pullStreamAppend => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePullStreamAppend(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_PULL_END_REQUEST_ACK: {
                log.info("from agentGw {} {} pullEndRequestAck => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePullEndRequestAck(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_PULL_KEEPALIVE_REQUEST_ACK: {
                log.info("from agentGw {} {} pullKeepaliveRequestAck => {}", agentId, eventId, text);
                ActiveMsgHandler.handlePullKeepaliveRequestAck(agentSdk, agentId, eventId, msg);
                break;
            }
            case AGENTSDK_TELEOP_ENTER_ACK: {
                log.info("from agentGw {} {} teleopEnterAck => {}", agentId, eventId, text);
                // teleopId comes from msg and is passed as a separate argument, following the same
                // pattern as flowId in the flow cases.
                TeleopMsgHandler.handleTeleopEnterAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
                break;
            }
            case AGENTSDK_TELEOP_KEEPALIVE_ACK: {
                log.info("from agentGw {} {} teleopKeepaliveAck => {}", agentId, eventId, text);
                TeleopMsgHandler.handleTeleopKeepaliveAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
                break;
            }
            case AGENTSDK_TELEOP_EXIT_ACK: {
                log.info("from agentGw {} {} teleopExitAck => {}", agentId, eventId, text);
                TeleopMsgHandler.handleTeleopExitAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
                break;
            }
            case AGENTSDK_EXT_SKILL_QUERY_RESULT: {
                log.info("from agentGw {} {} extSkillQueryResult => {}", agentId, eventId, text);
                // The requestId taken from msg is the key ExtSkillMsgHandler uses to find the
                // pending external-skill request and its callbacks.
                ExtSkillMsgHandler.handleExtSkillQueryResult(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
                break;
            }
            case AGENTSDK_EXT_SKILL_INVOKE_ACK: {
                log.info("from agentGw {} {} extSkillInvokeAck => {}", agentId, eventId, text);
                ExtSkillMsgHandler.handleExtSkillInvokeAck(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
                break;
            }
            case AGENTSDK_EXT_SKILL_REPORT_STATE: {
                log.info("from agentGw {} {} extSkillReportState => {}", agentId, eventId, text);
                ExtSkillMsgHandler.handleExtSkillReportState(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
                break;
            }
            case AGENTSDK_EXT_SKILL_INVOKE_RESULT: {
                log.info("from agentGw {} {} extSkillInvokeResult => {}", agentId, eventId, text);
                ExtSkillMsgHandler.handleExtSkillInvokeResult(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
                break;
            }
            // Function-call and history events go back to MsgHandler with linkskyClient and
            // robotCid, unlike the ActiveMsgHandler, TeleopMsgHandler and ExtSkillMsgHandler cases
            // above.
            case AGENTSDK_FUNCTION_CALL_EXPOSE:
                log.info("from agentGw {} {} functionCallExpose => {}", agentId, eventId, text);
                MsgHandler.handleFunctionCall(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            case AGENTSDK_HISTORIES_EXPOSE:
                log.info("from agentGw {} {} historiesExpose => {}", agentId, eventId, text);
                MsgHandler.handleHistoriesExpose(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
                break;
            // Unknown event types are logged as a warning and dropped; no handler is called and
            // nothing is sent back.
            default:
                log.warn("from agentGw {} {} ignore => {}", agentId, eventId, text);
                break;
        }
    }
}
