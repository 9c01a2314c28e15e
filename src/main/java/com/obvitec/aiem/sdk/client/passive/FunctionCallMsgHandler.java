/*
 * Passes a function call from the gateway to the agent's registered passive callback. It checks
 * the required arguments, then parses the message's "functionCall" object into a FunctionCallInfo
 * with fastjson2. It resolves the callback type and the callback from AgentSdk. For each of eight
 * audio and ASR callback types, it reuses or creates the response object stored under eventId in
 * AgentSdkResponseMgr and calls onFunctionCall with it. Every failure path logs and returns, and
 * this handler sends nothing to the gateway itself. Any reply goes through the response object
 * passed to the callback. Because the response is keyed by eventId, a function call on an event
 * already opened by AudioRequestStartMsgHandler reaches the same response instance.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.mgr.AgentSdkResponseMgr;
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
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * FunctionCallMsg消息处理类
 */
@Slf4j
public final class FunctionCallMsgHandler {

    public static void handleFunctionCall(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String robotCid, String eventId, JSONObject msg) {
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so any of
        // these in agentId, robotCid or eventId ends the call after logging; robotCid is required
        // here because each response object is built with it.
        if (agentSdk == null || linkskyClient == null || msg == null ||
                StringUtils.isBlank(agentId) || StringUtils.isBlank(robotCid) || StringUtils.isBlank(eventId)) {
            log.error("from agentGw handleFunctionCall => agentId {}, robotCid {}, eventId {}, [required argument is invalid], msg {}",
                    agentId, robotCid, eventId, msg);
            return;
        }

        JSONObject functionCallJson = msg.getJSONObject("functionCall");
        // Both a missing key and an empty object such as {} are rejected, so the parser below only
        // sees an object with at least one entry.
        if (functionCallJson == null || functionCallJson.isEmpty()) {
            log.error("from agentGw handleFunctionCall => agentId {}, eventId {}, [functionCall is null or empty], msg {}",
                    agentId, eventId, msg);
            return;
        }

        FunctionCallInfo functionCall;

        try {
            // The object is serialized back to a JSON string and then bound to FunctionCallInfo;
            // any exception from binding is logged with its stack trace and the call is dropped.
            functionCall = JSON.parseObject(functionCallJson.toJSONString(), FunctionCallInfo.class);
        } catch (Exception e) {
            log.error("from agentGw handleFunctionCall => agentId {}, eventId {}, [parse functionCall failed], functionCall {}",
                    agentId, eventId, functionCallJson, e);
            return;
        }

        // 处理,区分不同的Callback
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        // Nothing is sent back when the agent has no callback type; the function call is only
        // logged and dropped.
        if (agentCallbackType == null) {
            log.error("from agentGw handleFunctionCall => agentId {}, eventId {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        final PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        // A missing callback also drops the call; unlike AudioRequestStartMsgHandler, no error
        // reply is produced.
        if (robotCallback == null) {
            log.error("from agentGw handleFunctionCall => agentId {}, eventId {}, callbackType {}, [robotCallback is null]", agentId, eventId, agentCallbackType);
            return;
        }

        final AgentCallbackType callbackType = robotCallback.getCallbackType();
        // Eight types are handled. Each one looks up the response for eventId, creates and
        // registers one if absent, and then calls onFunctionCall; any other type falls to default.
        switch (callbackType) {
            case AUDIO_2_LLM: {
                // An entry already stored under this eventId must be of the branch's response
                // type, or the cast throws ClassCastException; for example, an event opened as
                // AUDIO_2_TTS keeps an Audio2TtsResponse.
                Audio2LlmResponse audio2LlmResponse = (Audio2LlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audio2LlmResponse == null) {
                    audio2LlmResponse = new Audio2LlmResponse(linkskyClient, agentId, robotCid);
                    // Registering the new response means a later message for the same eventId
                    // finds it instead of creating a second one.
                    AgentSdkResponseMgr.offer(eventId, audio2LlmResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [Audio2LlmCallback onFunctionCall]", agentId, eventId);
                ((Audio2LlmCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, audio2LlmResponse);
                break;
            }

            case AUDIO_2_TTS: {
                Audio2TtsResponse audio2TtsResponse = (Audio2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (audio2TtsResponse == null) {
                    audio2TtsResponse = new Audio2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audio2TtsResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [Audio2TtsCallback onFunctionCall]", agentId, eventId);
                ((Audio2TtsCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, audio2TtsResponse);
                break;
            }

            case AUDIO_VIDEO_2_TTS: {
                AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2TtsResponse == null) {
                    audioVideo2TtsResponse = new AudioVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2TtsResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [AudioVideo2TtsCallback onFunctionCall]", agentId, eventId);
                ((AudioVideo2TtsCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, audioVideo2TtsResponse);
                break;
            }

            case AUDIO_VIDEO_2_VLM: {
                AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2VlmResponse == null) {
                    audioVideo2VlmResponse = new AudioVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2VlmResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [AudioVideo2VlmCallback onFunctionCall]", agentId, eventId);
                ((AudioVideo2VlmCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, audioVideo2VlmResponse);
                break;
            }

            // The four ASR branches below have no matching cases in AudioRequestStartMsgHandler,
            // so for these types the response is often created here.
            case ASR_2_LLM: {
                Asr2LlmResponse asr2LlmResponse = (Asr2LlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asr2LlmResponse == null) {
                    asr2LlmResponse = new Asr2LlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asr2LlmResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [Asr2LlmCallback onFunctionCall]", agentId, eventId);
                ((Asr2LlmCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, asr2LlmResponse);
                break;
            }

            case ASR_2_TTS: {
                Asr2TtsResponse asr2TtsResponse = (Asr2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asr2TtsResponse == null) {
                    asr2TtsResponse = new Asr2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asr2TtsResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [Asr2TtsCallback onFunctionCall]", agentId, eventId);
                ((Asr2TtsCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, asr2TtsResponse);
                break;
            }

            // The case order does not matter; each branch is selected only by its own enum
            // constant.
            case ASR_VIDEO_2_VLM: {
                AsrVideo2VlmResponse asrVideo2VlmResponse = (AsrVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2VlmResponse == null) {
                    asrVideo2VlmResponse = new AsrVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2VlmResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [AsrVideo2VlmCallback onFunctionCall]", agentId, eventId);
                ((AsrVideo2VlmCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, asrVideo2VlmResponse);
                break;
            }

            case ASR_VIDEO_2_TTS: {
                AsrVideo2TtsResponse asrVideo2TtsResponse = (AsrVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2TtsResponse == null) {
                    asrVideo2TtsResponse = new AsrVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2TtsResponse);
                }

                log.info("from agentGw handleFunctionCall => agentId {}, eventId {}, [AsrVideo2TtsCallback onFunctionCall]", agentId, eventId);
                ((AsrVideo2TtsCallback) robotCallback).onFunctionCall(agentId, eventId, functionCall, asrVideo2TtsResponse);
                break;
            }

            // An unhandled callback type logs and returns without invoking any callback, so the
            // function call is lost.
            default:
                log.error("from agentGw handleFunctionCall => agentId {}, eventId {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
                break;
        }
    }

}
