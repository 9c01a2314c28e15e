/*
 * Routes one parsed gateway event to the static handler for its type, running on the worker thread
 * the WebSocket listener chose for the agent. Each case logs the event and passes on the SDK, the
 * client, the ids and the parsed JSON. General robot, audio, video, text, greet, function-call and
 * history events go to MsgHandler. Skill, state, flow, push and pull replies go to
 * ActiveMsgHandler, teleop acks to TeleopMsgHandler and external-skill replies to
 * ExtSkillMsgHandler. The threadNames set belongs to the listener, and the only change made to it
 * here is on a robot state sync that drops the agent's thread binding.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentThreadMgr;
import com.alibaba.fastjson2.JSONObject;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

/**
 * 业务事件按类型分派到 {@link MsgHandler}、{@link ActiveMsgHandler}、{@link TeleopMsgHandler}、{@link ExtSkillMsgHandler}。
 */
@Slf4j
final class LinkskyEventDispatcher {

	/**
	 * Private constructor: the class only offers the static dispatch entry point and is never
	 * instantiated.
	 */
	private LinkskyEventDispatcher() {
	}

	/**
	 * Precondition: msg is the parsed form of text, event comes from its type field, and agentId,
	 * robotCid and eventId were read from msg by the caller. The media append cases mutate msg, so
	 * nothing after dispatch can rely on those payload fields still being present.
	 */
	static void dispatch(
		AgentSdk agentSdk,
		LinkskyClient linkskyClient,
		Set<String> threadNames,
		AgentEventType event,
		String agentId,
		String robotCid,
		String eventId,
		String text,
		JSONObject msg) {

		// Most cases log the raw text before calling the handler, so an exception in the handler
		// still leaves the event in the log. The media cases instead log after the handler, once
		// the bulky field is gone.
		switch (event) {
			case AGENTSDK_ROBOT_STATE_SYNC:
				log.info("from agentGw {} robotStateSync => {}", eventId, text);
				// The binding is read before the handler because handleRobotStateSync may unbind
				// the agent, and comparing before and after is the only way this method detects
				// that.
				String boundThread = AgentThreadMgr.getThreadNameByAgentId(agentId);
				MsgHandler.handleRobotStateSync(agentSdk, linkskyClient, agentId, msg);
				// A name is dropped from the listener's set only when a binding existed before and
				// is gone afterwards. For example, a binding to thread T before and none after
				// removes T. No binding before, or a binding still present after, leaves the set
				// untouched.
				if (boundThread != null && AgentThreadMgr.getThreadNameByAgentId(agentId) == null) {
					threadNames.remove(boundThread);
				}
				break;
			case AGENTSDK_AUDIO_REQUEST_START: // 监听vadStart
				log.info("from agentGw {} {} vadStart => {}", agentId, eventId, text);
				MsgHandler.handleAudioRequestStart(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_AUDIO_REQUEST_APPEND: // 监听audioAppend, 刷高频数据,不打印详细json日志
				// The audio field is extracted as bytes and passed separately, while msg still
				// carries it for the handler.
				byte[] audio = msg.getBytes("audio");
				MsgHandler.handleAudioRequestAppend(agentSdk, agentId, eventId, audio, msg);
				// The field is removed only after the handler has run, so the handler still sees
				// it; the log below then prints just the remaining metadata.
				msg.remove("audio");
				log.info("from agentGw {} {} audioAppend => {}", agentId, eventId, msg);
				break;
			case AGENTSDK_AUDIO_REQUEST_COMMIT: // 监听vadEnd
				log.info("from agentGw {} {} vadEnd => {}", agentId, eventId, text);
				MsgHandler.handleAudioRequestCommit(agentSdk, linkskyClient, agentId, eventId, msg);
				break;
			case AGENTSDK_VIDEO_IMAGE_REQUEST_APPEND: // 监听videoImageAppend, 刷高频数据, 不打印详细json日志
				MsgHandler.handleVideoImageRequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
				// Same strip-after-handling order as audio: the handler receives msg with
				// videoImage, so removing it earlier would hide the frame from the handler.
				msg.remove("videoImage");
				log.info("from agentGw {} {} videoImageAppend => {}", agentId, eventId, msg.toJSONString());
				break;
			case AGENTSDK_VIDEO_H264_REQUEST_APPEND: // 监听videoH264Append, 刷高频数据, 不打印详细json日志
				MsgHandler.handleVideoH264RequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
				// The H.264 payload is stripped after handling, for the same reason as videoImage
				// above.
				msg.remove("videoH264");
				log.info("from agentGw {} {} videoH264Append => {}", agentId, eventId, msg.toJSONString());
				break;
			case AGENTSDK_ASR_REQUEST_TEXT: // 监听asrText
				log.info("from agentGw {} {} asrText => {}", agentId, eventId, text);
				MsgHandler.handleAsrRequestText(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_TTS_REQUEST_TEXT: // 监听ttsText
				log.info("from agentGw {} {} ttsText => {}", agentId, eventId, text);
				MsgHandler.handleTtsRequestText(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_STATE_REQUEST_META: // 监听stateRequestMeta
				log.info("from agentGw {} {} stateRequestMeta => {}", agentId, eventId, text);
				MsgHandler.handleStateRequestMeta(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_GREET_REQUEST_SIGNAL: // 监听greetRequestSignal
				log.info("from agentGw {} {} greetRequestSignal => {}", agentId, eventId, text);
				MsgHandler.handleGreetRequestSignal(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_GREET_REQUEST_FACE: // 监听greetRequestFace
				log.info("from agentGw {} {} greetRequestFace => {}", agentId, eventId, text);
				MsgHandler.handleGreetRequestFace(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_GREET_REQUEST_VIDEO: // 监听greetRequestVideo
				log.info("from agentGw {} {} greetRequestVideo => {}", agentId, eventId, text);
				MsgHandler.handleGreetRequestVideo(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_FUNCTION_CALL_EXPOSE: // 监听functionCallExpose
				log.info("from agentGw {} {} functionCallExpose => {}", agentId, eventId, text);
				MsgHandler.handleFunctionCall(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_HISTORIES_EXPOSE: // 监听historiesExpose
				log.info("from agentGw {} {} historiesExpose => {}", agentId, eventId, text);
				MsgHandler.handleHistoriesExpose(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
				break;
			case AGENTSDK_SKILL_QUERY_RESPONSE: // 监听skillQueryResponse
				log.info("from agentGw {} {} skillQueryResponse => {}", agentId, eventId, text);
				ActiveMsgHandler.handleSkillQueryResponse(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_STATE_QUERY_RESPONSE: // 监听stateQueryResponse
				log.info("from agentGw {} {} stateQueryResponse => {}", agentId, eventId, text);
				ActiveMsgHandler.handleStateQueryResponse(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_FLOW_START_REQUEST_ACK: // 监听flowStartRequestAck
				// flowId is declared in this case, but because all switch cases share one scope,
				// each later flow case assigns it afresh before use. It is null when the body has
				// no flowId and is passed through as-is.
				String flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowStartRequestAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowStartRequestAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_FLOW_START_EXECUTE_ACK: // 监听flowStartExecuteAck
				flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowStartExecuteAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowStartExecuteAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_FLOW_TASK_REQUEST_ACK: // 监听flowTaskRequestAck
				flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowTaskRequestAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowTaskRequestAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_FLOW_TASK_EXECUTE_ACK: // 监听flowTaskExecuteAck
				flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowTaskExecuteAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowTaskExecuteAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_FLOW_END_REQUEST_ACK: // 监听flowEndRequestAck
				flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowEndRequestAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowEndRequestAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_FLOW_INTERRUPT_REQUEST: // 监听flowInterruptRequestAck
				flowId = msg.getString("flowId");
				log.info("from agentGw {} {} {} flowInterruptRequestAck => {}", agentId, flowId, eventId, text);
				ActiveMsgHandler.handleFlowInterruptRequestAck(agentSdk, agentId, flowId, eventId, msg);
				break;
			case AGENTSDK_PUSH_STREAM_START: // 监听pushStreamStart
				log.info("from agentGw {} {} pushStreamStart => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePushStreamStart(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_PUSH_STREAM_APPEND: // 监听pushStreamAppend, 刷高频数据, 不打印详细json日志
				ActiveMsgHandler.handlePushStreamAppend(agentSdk, agentId, eventId, msg);
				// Push-stream appends carry their payload under videoH264 too, so that key is what
				// gets stripped before logging.
				msg.remove("videoH264");
				log.info("from agentGw {} {} pushStreamAppend => {}", agentId, eventId, msg.toJSONString());
				break;
			case AGENTSDK_PUSH_STREAM_END: // 监听pushStreamEnd
				log.info("from agentGw {} {} pushStreamEnd => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePushStreamEnd(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_PULL_START_REQUEST_ACK: // 监听pullStartRequestAck
				log.info("from agentGw {} {} pullStartRequestAck => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePullStartRequestAck(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_PULL_STREAM_APPEND: // 监听pullStreamAppend
				log.info("from agentGw {} {} pullStreamAppend => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePullStreamAppend(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_PULL_END_REQUEST_ACK: // 监听pullEndRequestAck
				log.info("from agentGw {} {} pullEndRequestAck => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePullEndRequestAck(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_PULL_KEEPALIVE_REQUEST_ACK: // 监听pullKeepaliveRequestAck
				log.info("from agentGw {} {} pullKeepaliveRequestAck => {}", agentId, eventId, text);
				ActiveMsgHandler.handlePullKeepaliveRequestAck(agentSdk, agentId, eventId, msg);
				break;
			case AGENTSDK_TELEOP_ENTER_ACK: // 监听teleopEnterAck(进入遥操)
				log.info("from agentGw {} {} teleopEnterAck => {}", agentId, eventId, text);
				// teleopId comes from the body. agentId was copied from the sn field by the
				// listener before dispatch, because teleop acks carry sn rather than agentId.
				TeleopMsgHandler.handleTeleopEnterAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
				break;
			case AGENTSDK_TELEOP_KEEPALIVE_ACK: // 监听teleopKeepaliveAck(保活遥操)
				log.info("from agentGw {} {} teleopKeepaliveAck => {}", agentId, eventId, text);
				TeleopMsgHandler.handleTeleopKeepaliveAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
				break;
			case AGENTSDK_TELEOP_EXIT_ACK: // 监听teleopExitAck(退出遥操)
				log.info("from agentGw {} {} teleopExitAck => {}", agentId, eventId, text);
				TeleopMsgHandler.handleTeleopExitAck(agentSdk, agentId, msg.getString("teleopId"), eventId, msg);
				break;
			case AGENTSDK_EXT_SKILL_QUERY_RESULT: // 监听extSkillQueryResult
				log.info("from agentGw {} {} extSkillQueryResult => {}", agentId, eventId, text);
				// External-skill replies are correlated by the requestId field of the body, which
				// is null if the gateway omits it.
				ExtSkillMsgHandler.handleExtSkillQueryResult(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
				break;
			case AGENTSDK_EXT_SKILL_INVOKE_ACK: // 监听extSkillInvokeAck
				log.info("from agentGw {} {} extSkillInvokeAck => {}", agentId, eventId, text);
				ExtSkillMsgHandler.handleExtSkillInvokeAck(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
				break;
			case AGENTSDK_EXT_SKILL_REPORT_STATE: // 监听extSkillReportState
				log.info("from agentGw {} {} extSkillReportState => {}", agentId, eventId, text);
				ExtSkillMsgHandler.handleExtSkillReportState(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
				break;
			case AGENTSDK_EXT_SKILL_INVOKE_RESULT: // 监听extSkillInvokeResult
				log.info("from agentGw {} {} extSkillInvokeResult => {}", agentId, eventId, text);
				ExtSkillMsgHandler.handleExtSkillInvokeResult(agentSdk, agentId, msg.getString("requestId"), eventId, msg);
				break;
			// Any event value without a case here is logged as a warning and otherwise ignored.
			default:
				log.warn("from agentGw {} {} ignore => {}", agentId, eventId, text);
		}
	}
}
