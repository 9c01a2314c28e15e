/*
 * Handles the commit that ends a streamed audio request. It forwards stage code 2 with a null
 * payload to the agent's registered passive callback, using the response already stored for
 * eventId. It then sends an AGENTSDK_AUDIO_REQUEST_COMMITED notice through LinkskyClient,
 * following the same steps as handleAudioRequestCommit in AudioRequestAppendMsgHandler.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentSdkResponseMgr;
import com.obvitec.aiem.sdk.passive.Audio2LlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2LlmResponse;
import com.obvitec.aiem.sdk.passive.Audio2TtsCallback;
import com.obvitec.aiem.sdk.passive.Audio2TtsResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmResponse;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

/**
 * 音频提交处理
 */
@Slf4j
public final class AudioRequestCommitMsgHandler {

    /**
     * onRequest runs before the notice is sent, so the robot hears of the commit only after the
     * callback returns.
     */
    public static void handleAudioRequestCommit(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String eventId, JSONObject msg) {
        String itemId = msg.getString("itemId");
        String robotCid = msg.getString("robotCid");
        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }
        // robotCid fills both robotCid and cid, and the notice is built early so the
        // missing-callback path can add errorMsg to it.
        JSONObject commitedMsg = new JSONObject();
        commitedMsg.put("eventId", eventId);
        commitedMsg.put("robotCid", robotCid);
        commitedMsg.put("cid", robotCid);
        commitedMsg.put("type", AgentEventType.AGENTSDK_AUDIO_REQUEST_COMMITED.getEventType());

        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        // Returning here skips the notice entirely, so an agent with no callback type gets no
        // committed message.
        if (agentCallbackType == null) {
            log.error("from agentGw handleAudioRequestCommit => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        // With no registered callback, errorMsg is added and the notice is still sent.
        if (robotCallback == null) {
            log.error("from agentGw handleAudioRequestCommit => {}, {}, [robotCallback is null]", agentId, eventId);
            commitedMsg.put("errorMsg", "未向AgentSdk注册Audio*2*Callback");
        } else {
            // 根据callbackType不同执行不同的callback
            AgentCallbackType callbackType = robotCallback.getCallbackType();
            switch (callbackType) {
                case AUDIO_2_LLM -> {
                    Audio2LlmResponse audio2LlmResponse = (Audio2LlmResponse) AgentSdkResponseMgr.get(eventId);
                    // No response is created here. A commit for an event with no stored response
                    // skips the callback, but the notice still goes out.
                    if (audio2LlmResponse != null) {
                        ((Audio2LlmCallback) robotCallback).onRequest(agentId, eventId, 2, null, agentParam, audio2LlmResponse);
                    }
                }
                case AUDIO_2_TTS -> {
                    Audio2TtsResponse audio2TtsResponse = (Audio2TtsResponse) AgentSdkResponseMgr.get(eventId);
                    if (audio2TtsResponse != null) {
                        ((Audio2TtsCallback) robotCallback).onRequest(agentId, eventId, itemId, 2, null, agentParam, audio2TtsResponse);
                    }
                }
                case AUDIO_VIDEO_2_TTS -> {
                    AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                    if (audioVideo2TtsResponse != null) {
                        ((AudioVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 2, null, agentParam, audioVideo2TtsResponse);
                    }
                }
                case AUDIO_VIDEO_2_VLM -> {
                    AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                    if (audioVideo2VlmResponse != null) {
                        ((AudioVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 2, null, agentParam, audioVideo2VlmResponse);
                    }
                }
                // An unexpected type is only logged, and the notice is sent without errorMsg.
                default -> {
                    log.error("from agentGw handleAudioRequestCommit => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
                }
            }
        }

        // 音频发送完成通知机器人
        String commitedText = commitedMsg.toJSONString();
        // The same JSON string fills both text arguments of sendText.
        linkskyClient.sendText(agentId, eventId, commitedText, commitedText);
    }
}
