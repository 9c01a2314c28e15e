/*
 * Answers the gateway's audio-request-start message and hands the request to the agent's
 * registered passive callback. It builds a "started" reply holding eventId and robotCid, and turns
 * the message's param object into an AgentParam, or uses a default one. It then resolves the
 * callback type and the callback from AgentSdk. For the four audio callback types, it reuses or
 * creates the response object stored under eventId in AgentSdkResponseMgr and calls onRequest with
 * it. After dispatch the started reply is sent to the gateway, unless the agent has no callback
 * type, in which case nothing is sent.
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
 * AudioRequestStartMsg消息处理类
 */
@Slf4j
public final class AudioRequestStartMsgHandler {

    public static void handleAudioRequestStart(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String robotCid,
                                               String eventId, JSONObject msg) {
        // itemId may be null if the key is absent; only the AUDIO_2_TTS branch passes it on to the
        // callback.
        String itemId = msg.getString("itemId");
        JSONObject startedMsg = new JSONObject();
        startedMsg.put("eventId", eventId);
        // 等同于cid
        startedMsg.put("robotCid", robotCid);
        // The same robotCid value is written under both keys, so a reader of either key gets it.
        startedMsg.put("cid", robotCid);

        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        // A missing "param" object falls back to AgentParam.create(), so the callback always
        // receives a non-null AgentParam.
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }

        // 处理,区分不同的Callback
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        // Returning here skips the reply at the end, so the gateway gets no started message for an
        // agent without a callback type.
        if (agentCallbackType == null) {
            log.error("from agentGw handleAudioRequestStart => {}, {}, []", agentId, eventId);
            return;
        }

        final PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleAudioRequestStart => {}, {}, [robotCallback is null]", agentId, eventId);
            // Unlike the missing-type case above, execution continues, so the started reply still
            // goes out, carrying this errorMsg.
            startedMsg.put("errorMsg", "未向AgentSdk注册Audio*2*Callback");
        } else {
            // The switch uses the type the callback itself reports, not the agentCallbackType used
            // to look it up.
            final AgentCallbackType callbackType = robotCallback.getCallbackType();
            switch (callbackType) {
                case AUDIO_2_LLM: {
                    // The response is keyed by eventId, so later messages for the same event (such
                    // as function calls) reach this same instance; an entry already stored under
                    // this eventId must be an Audio2LlmResponse, or the cast throws
                    // ClassCastException.
                    Audio2LlmResponse audio2LlmResponse = (Audio2LlmResponse) AgentSdkResponseMgr.get(eventId);
                    if (audio2LlmResponse == null) {
                        audio2LlmResponse = new Audio2LlmResponse(linkskyClient, agentId, robotCid);
                        AgentSdkResponseMgr.offer(eventId, audio2LlmResponse);
                    }

                    log.info("from agentGw handleAudioRequestStart => {}, {}, [Audio2LlmCallback onRequest]", agentId, eventId);
                    ((Audio2LlmCallback) robotCallback).onRequest(agentId, eventId, 0, null, agentParam, audio2LlmResponse);
                    break;
                }

                case AUDIO_2_TTS: {
                    Audio2TtsResponse audio2TtsResponse = (Audio2TtsResponse) AgentSdkResponseMgr.get(eventId);
                    if (audio2TtsResponse == null) {
                        audio2TtsResponse = new Audio2TtsResponse(linkskyClient, agentId, robotCid);
                        AgentSdkResponseMgr.offer(eventId, audio2TtsResponse);
                    }

                    log.info("from agentGw handleAudioRequestStart => {}, {}, [Audio2TtsCallback onRequest]", agentId, eventId);
                    ((Audio2TtsCallback) robotCallback).onRequest(agentId, eventId, itemId, 0, null, agentParam, audio2TtsResponse);
                    break;
                }

                case AUDIO_VIDEO_2_TTS: {
                    AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                    if (audioVideo2TtsResponse == null) {
                        audioVideo2TtsResponse = new AudioVideo2TtsResponse(linkskyClient, agentId, robotCid);
                        AgentSdkResponseMgr.offer(eventId, audioVideo2TtsResponse);
                    }

                    log.info("from agentGw handleAudioRequestStart => {}, {}, [AudioVideo2TtsCallback onRequest]", agentId, eventId);
                    ((AudioVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 0, null, agentParam, audioVideo2TtsResponse);
                    break;
                }

                case AUDIO_VIDEO_2_VLM: {
                    AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                    if (audioVideo2VlmResponse == null) {
                        audioVideo2VlmResponse = new AudioVideo2VlmResponse(linkskyClient, agentId, robotCid);
                        AgentSdkResponseMgr.offer(eventId, audioVideo2VlmResponse);
                    }

                    log.info("from agentGw handleAudioRequestStart => {}, {}, [AudioVideo2VlmCallback onRequest]", agentId, eventId);
                    ((AudioVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 0, null, agentParam, audioVideo2VlmResponse);
                    break;
                }

                // An unhandled type is only logged; the started reply below is still sent, without
                // an errorMsg.
                default:
                    log.error("from agentGw handleAudioRequestStart => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
                    break;
            }
        }

        startedMsg.put("type", AgentEventType.AGENTSDK_AUDIO_REQUEST_STARTED.getEventType());
        String startedText = startedMsg.toJSONString();
        // Sent only after the callback's onRequest has returned, so any work done synchronously in
        // onRequest happens before the gateway sees the started message.
        linkskyClient.sendText(agentId, eventId, startedText, startedText);
    }

}
