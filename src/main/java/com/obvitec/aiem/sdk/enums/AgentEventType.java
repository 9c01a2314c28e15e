/*
 * Names the event types carried as dotted strings and maps a received string back to its constant
 * through a map built once from all the constants, with ILLEGAL for anything unknown.
 */
package com.obvitec.aiem.sdk.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Getter;

@Getter
public enum AgentEventType {

    /**
     * Each constant's string is its wire name, and of() looks names up exactly, so the dots,
     * underscores and letter case here must match the received text.
     */
    BRIDGESDK_ROLE_REGISTER("bridgesdk.role.register"),
    BRIDGESDK_ROLE_REGISTERED("bridgesdk.role.registered"),

    AGENTSDK_APPID_META_BROADCAST("agentsdk.appid_meta.broadcast"),
    AGENTSDK_ROBOT_STATE_SYNC("agentsdk.robot_state.sync"),
    AGENTSDK_ROBOT_STATE_SYNCED("agentsdk.robot_state.synced"),

    AGENTSDK_REMOTE_STATE_SYNC("agentsdk.remote_state.sync"),

    /**
     * The audio request group has five names: start, started, append, commit and commited. Each
     * one is a distinct key, so "agentsdk.audio_request.commit" and
     * "agentsdk.audio_request.commited" resolve to different constants.
     */
    AGENTSDK_AUDIO_REQUEST_START("agentsdk.audio_request.start"),
    AGENTSDK_AUDIO_REQUEST_STARTED("agentsdk.audio_request.started"),
    AGENTSDK_AUDIO_REQUEST_APPEND("agentsdk.audio_request.append"),
    AGENTSDK_AUDIO_REQUEST_COMMIT("agentsdk.audio_request.commit"),
    AGENTSDK_AUDIO_REQUEST_COMMITED("agentsdk.audio_request.commited"),

    AGENTSDK_VIDEO_IMAGE_REQUEST_APPEND("agentsdk.video_image_request.append"),
    AGENTSDK_VIDEO_H264_REQUEST_APPEND("agentsdk.video_h264_request.append"),
    AGENTSDK_ASR_REQUEST_TEXT("agentsdk.asr_request.text"),

    AGENTSDK_TTS_REQUEST_TEXT("agentsdk.tts_request.text"),

    AGENTSDK_GREET_REQUEST_FACE("agentsdk.greet_request.face"),
    AGENTSDK_GREET_REQUEST_VIDEO("agentsdk.greet_request.video"),
    AGENTSDK_GREET_REQUEST_SIGNAL("agentsdk.greet_request.signal"),
    /**
     * Greet response names nest a third level, vlm or tts and then delta or done; of() treats the
     * whole string as one key and does no prefix matching.
     */
    AGENTSDK_GREET_RESPONSE_VLM_DELTA("agentsdk.greet_response.vlm.delta"),
    AGENTSDK_GREET_RESPONSE_VLM_DONE("agentsdk.greet_response.vlm.done"),
    AGENTSDK_GREET_RESPONSE_TTS_DELTA("agentsdk.greet_response.tts.delta"),
    AGENTSDK_GREET_RESPONSE_TTS_DONE("agentsdk.greet_response.tts.done"),

    AGENTSDK_ASR_RESPONSE_MIDDLE("agentsdk.asr_response.middle"),
    AGENTSDK_ASR_RESPONSE_FINAL("agentsdk.asr_response.final"),

    /**
     * LLM, VLM and TTS each have item-level delta and done names beside a response-wide done name,
     * and each of these is a separate constant.
     */
    AGENTSDK_LLM_RESPONSE_ITEM_DELTA("agentsdk.llm_response.item.delta"),
    AGENTSDK_LLM_RESPONSE_ITEM_DONE("agentsdk.llm_response.item.done"),
    AGENTSDK_LLM_RESPONSE_DONE("agentsdk.llm_response.done"),

    AGENTSDK_VLM_RESPONSE_ITEM_DELTA("agentsdk.vlm_response.item.delta"),
    AGENTSDK_VLM_RESPONSE_ITEM_DONE("agentsdk.vlm_response.item.done"),
    AGENTSDK_VLM_RESPONSE_DONE("agentsdk.vlm_response.done"),
    AGENTSDK_XLM_RESPONSE_SKILL("agentsdk.xlm_response.skill"),
    AGENTSDK_XLM_RESPONSE_INTERRUPT("agentsdk.xlm_response.interrupt"),
    AGENTSDK_XLM_RESPONSE_CONTROL("agentsdk.xlm_response.control"),

    AGENTSDK_TTS_RESPONSE_ITEM_DELTA("agentsdk.tts_response.item.delta"),
    AGENTSDK_TTS_RESPONSE_ITEM_DONE("agentsdk.tts_response.item.done"),
    AGENTSDK_TTS_RESPONSE_DONE("agentsdk.tts_response.done"),

    /**
     * These names use camelCase segments such as clientInfos and callIds, unlike the snake_case
     * elsewhere; because lookup is exact, "agentsdk.signal.clientinfos.request" gives ILLEGAL.
     */
    AGENTSDK_SIGNAL_CLIENT_INFOS_REQUEST("agentsdk.signal.clientInfos.request"),
    AGENTSDK_SIGNAL_CLIENT_INFOS_RESPONSE("agentsdk.signal.clientInfos.response"),
    AGENTSDK_SIGNAL_CALL_IDS_REQUEST("agentsdk.signal.callIds.request"),
    AGENTSDK_SIGNAL_CALL_IDS_RESPONSE("agentsdk.signal.callIds.response"),
    AGENTSDK_SKILL_QUERY_REQUEST("agentsdk.skill_query.request"),
    AGENTSDK_SKILL_QUERY_RESPONSE("agentsdk.skill_query.response"),
    AGENTSDK_STATE_QUERY_REQUEST("agentsdk.state_query.request"),
    AGENTSDK_STATE_QUERY_RESPONSE("agentsdk.state_query.response"),

    /**
     * The pull, flow and teleop groups pair most request names with an _ack or request_ack twin,
     * and flow start and flow task also carry an execute_ack; each ack is its own constant, not a
     * flag on the request.
     */
    AGENTSDK_PULL_START_REQUEST("agentsdk.pull_start.request"),
    AGENTSDK_PULL_START_REQUEST_ACK("agentsdk.pull_start.request_ack"),
    AGENTSDK_PULL_KEEPALIVE_REQUEST("agentsdk.pull_keepalive.request"),
    AGENTSDK_PULL_KEEPALIVE_REQUEST_ACK("agentsdk.pull_keepalive.request_ack"),
    AGENTSDK_PULL_END_REQUEST("agentsdk.pull_end.request"),
    AGENTSDK_PULL_END_REQUEST_ACK("agentsdk.pull_end.request_ack"),
    AGENTSDK_PULL_STREAM_APPEND("agentsdk.pull_stream.append"),

    AGENTSDK_FLOW_START_REQUEST("agentsdk.flow_start.request"),
    AGENTSDK_FLOW_START_REQUEST_ACK("agentsdk.flow_start.request_ack"),
    AGENTSDK_FLOW_START_EXECUTE_ACK("agentsdk.flow_start.execute_ack"),

    AGENTSDK_FLOW_TASK_REQUEST("agentsdk.flow_task.request"),
    AGENTSDK_FLOW_TASK_REQUEST_ACK("agentsdk.flow_task.request_ack"),
    AGENTSDK_FLOW_TASK_EXECUTE_ACK("agentsdk.flow_task.execute_ack"),

    AGENTSDK_FLOW_END_REQUEST("agentsdk.flow_end.request"),
    AGENTSDK_FLOW_END_REQUEST_ACK("agentsdk.flow_end.request_ack"),

    AGENTSDK_FLOW_INTERRUPT_REQUEST("agentsdk.flow_interrupt.request"),
    AGENTSDK_FLOW_INTERRUPT_REQUEST_ACK("agentsdk.flow_interrupt.request_ack"),

    AGENTSDK_STATE_REQUEST_META("agentsdk.state_request.meta"),

    AGENTSDK_PUSH_STREAM_START("agentsdk.push_stream.start"),
    AGENTSDK_PUSH_STREAM_APPEND("agentsdk.push_stream.append"),
    AGENTSDK_PUSH_STREAM_END("agentsdk.push_stream.end"),

    /**
     * Apart from ILLEGAL, these two are the only names outside the bridgesdk and agentsdk
     * prefixes.
     */
    BAIDU_ASR_RESPONSE_MIDDLE("baidu.asr_response.middle"),
    BAIDU_ASR_RESPONSE_FINAL("baidu.asr_response.final"),

    AGENTSDK_SDK_META_REPORT("agentsdk.sdk_meta.report"),

    AGENTSDK_TELEOP_ENTER("agentsdk.teleop.enter"),
    AGENTSDK_TELEOP_ENTER_ACK("agentsdk.teleop.enter_ack"),

    AGENTSDK_TELEOP_AUDIO_START("agentsdk.teleop_audio.start"),
    AGENTSDK_TELEOP_AUDIO_DELTA("agentsdk.teleop_audio.delta"),
    AGENTSDK_TELEOP_AUDIO_DONE("agentsdk.teleop_audio.done"),

    AGENTSDK_TELEOP_KEEPALIVE("agentsdk.teleop.keepalive"),
    AGENTSDK_TELEOP_KEEPALIVE_ACK("agentsdk.teleop.keepalive_ack"),
    AGENTSDK_TELEOP_EXIT("agentsdk.teleop.exit"),
    AGENTSDK_TELEOP_EXIT_ACK("agentsdk.teleop.exit_ack"),

    AGENTSDK_EXT_SKILL_QUERY("agentsdk.ext_skill.query"),
    AGENTSDK_EXT_SKILL_QUERY_RESULT("agentsdk.ext_skill.query_result"),
    AGENTSDK_EXT_SKILL_INVOKE("agentsdk.ext_skill.invoke"),
    AGENTSDK_EXT_SKILL_INVOKE_ACK("agentsdk.ext_skill.invoke_ack"),
    AGENTSDK_EXT_SKILL_REPORT_STATE("agentsdk.ext_skill.report_state"),
    AGENTSDK_EXT_SKILL_INVOKE_RESULT("agentsdk.ext_skill.invoke_result"),

    AGENTSDK_FUNCTION_CALL_EXPOSE("agentsdk.function_call.expose"),
    AGENTSDK_FUNCTION_CALL_ARBITER("agentsdk.function_call.arbiter"),

    AGENTSDK_HISTORIES_EXPOSE("agentsdk.histories.expose"),

    AGENTSDK_ERROR("agentsdk.error"),

    /**
     * ILLEGAL maps "illegal" like any other constant, so of("illegal") also returns it, and the
     * result cannot be told apart from an unknown name.
     */
    ILLEGAL("illegal");

    private final String eventType;
    private static final Map<String, AgentEventType> INDEXER;

    static {
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two constants
        // sharing one string would make class initialization fail.
        INDEXER = Arrays.stream(AgentEventType.values()).collect(Collectors.toMap(AgentEventType::getEventType, e -> e));
    }

    AgentEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Returns the constant whose string equals eventType, or ILLEGAL when none does; e.g.
     * "agentsdk.error" gives AGENTSDK_ERROR and "agentsdk.errors" gives ILLEGAL.
     */
    public static AgentEventType of(String eventType) {
        AgentEventType agentEventType = INDEXER.get(eventType);
        return Optional.ofNullable(agentEventType).orElse(ILLEGAL);
    }
}
