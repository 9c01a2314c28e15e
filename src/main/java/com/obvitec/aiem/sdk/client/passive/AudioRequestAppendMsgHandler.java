/*
 * Routes streamed request messages from the agent gateway to the passive callback registered for
 * an agent. Each handler resolves the agent's callback type through AgentSdk and fetches the
 * registered PassiveCallback. It builds an AgentParam from the optional param object, then
 * switches on the callback's own type and calls its onRequest. Each call carries a stage code (1
 * for audio appends, 2 for commit, 4 for H264 frames, 5 for image frames) and the per-event
 * response object kept in AgentSdkResponseMgr under eventId. Audio append and commit only use a
 * response that already exists, while the video handlers create and offer one when none is found.
 * Commit also sends a committed notice back through LinkskyClient.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.mgr.AgentSdkResponseMgr;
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
import com.alibaba.fastjson2.JSONObject;

import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

/**
 * 音频上传回调
 */
@Slf4j
public final class AudioRequestAppendMsgHandler {

    /**
     * Forwards one audio chunk with stage code 1. Nothing in this method creates a response object
     * for the event. When get(eventId) returns null, the chunk is dropped with no log line, so a
     * response must already be stored for eventId. The stored object must match the callback's
     * type, or the cast throws ClassCastException.
     */
    public static void handleAudioRequestAppend(AgentSdk agentSdk, String agentId, String eventId, byte[] audio, JSONObject msg) {
        // itemId is read for every callback type, but only the AUDIO_2_TTS callback receives it.
        String itemId = msg.getString("itemId");
        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        // A missing param object yields AgentParam.create(), so the callbacks in this class never
        // receive a null AgentParam.
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }
        // Both lookups must succeed. A missing callback type for the agent, or no callback
        // registered for that type, ends the call after logging, and the chunk is not forwarded.
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleAudioRequestAppend => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleAudioRequestAppend => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        // The switch uses the type reported by the callback itself, not agentCallbackType. Arrow
        // cases do not fall through, so exactly one branch runs.
        AgentCallbackType callbackType = robotCallback.getCallbackType();
        switch (callbackType) {
            case AUDIO_2_LLM -> {
                // The casts here and below assume the object stored for eventId was created for
                // the same callback type.
                Audio2LlmResponse audio2LlmResponse = (Audio2LlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audio2LlmResponse != null) {
                    ((Audio2LlmCallback) robotCallback).onRequest(agentId, eventId, 1, audio, agentParam, audio2LlmResponse);
                }
            }
            case AUDIO_2_TTS -> {
                Audio2TtsResponse audio2TtsResponse = (Audio2TtsResponse) AgentSdkResponseMgr.get(eventId);
                // The AUDIO_2_TTS callback takes itemId between eventId and the stage code. The
                // other three audio callbacks do not take it.
                if (audio2TtsResponse != null) {
                    ((Audio2TtsCallback) robotCallback).onRequest(agentId, eventId, itemId, 1, audio, agentParam, audio2TtsResponse);
                }
            }
            case AUDIO_VIDEO_2_TTS -> {
                AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2TtsResponse != null) {
                    ((AudioVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 1, audio, agentParam, audioVideo2TtsResponse);
                }
            }
            case AUDIO_VIDEO_2_VLM -> {
                AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2VlmResponse != null) {
                    ((AudioVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 1, audio, agentParam, audioVideo2VlmResponse);
                }
            }
            // ASR_VIDEO_2_TTS and ASR_VIDEO_2_VLM end up here along with any other type, so an
            // audio chunk for them is logged and discarded.
            default -> {
                log.error("from agentGw handleAudioRequestAppend => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        }
    }


    /**
     * Ends an audio request. It calls the callback with stage code 2 and a null payload, then
     * tells the robot the audio was committed. The notice is sent only after onRequest returns, so
     * any work the callback does synchronously finishes first.
     */
    public static void handleAudioRequestCommit(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String eventId, JSONObject msg) {
        // itemId is only passed on to the AUDIO_2_TTS callback.
        String itemId = msg.getString("itemId");
        String robotCid = msg.getString("robotCid");
        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }
        // The notice is built before the lookups so it can still carry an errorMsg when no
        // callback is registered. robotCid is copied into both robotCid and cid, so robotCid "r1"
        // gives {eventId, robotCid:"r1", cid:"r1", type}.
        JSONObject commitedMsg = new JSONObject();
        commitedMsg.put("eventId", eventId);
        commitedMsg.put("robotCid", robotCid);
        commitedMsg.put("cid", robotCid);
        commitedMsg.put("type", AgentEventType.AGENTSDK_AUDIO_REQUEST_COMMITED.getEventType());

        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        // This is the only path that returns before the notice is sent, so the robot gets no
        // committed message when the agent has no callback type.
        if (agentCallbackType == null) {
            log.error("from agentGw handleAudioRequestCommit => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        // A missing callback does not abort the call. The notice still goes out, with errorMsg
        // added.
        if (robotCallback == null) {
            log.error("from agentGw handleAudioRequestCommit => {}, {}, [robotCallback is null]", agentId, eventId);
            commitedMsg.put("errorMsg", "未向AgentSdk注册Audio*2*Callback");
        } else {
            // 根据callbackType不同执行不同的callback
            AgentCallbackType callbackType = robotCallback.getCallbackType();
            switch (callbackType) {
                case AUDIO_2_LLM -> {
                    // A commit for an event with no stored response skips the callback silently,
                    // but the committed notice is still sent.
                    Audio2LlmResponse audio2LlmResponse = (Audio2LlmResponse) AgentSdkResponseMgr.get(eventId);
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
                // An unexpected type is only logged. The notice is still sent, and it carries no
                // errorMsg.
                default -> {
                    log.error("from agentGw handleAudioRequestCommit => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
                }
            }
        }

        // 音频发送完成通知机器人
        String commitedText = commitedMsg.toJSONString();
        // The same JSON string is passed as both text arguments.
        linkskyClient.sendText(agentId, eventId, commitedText, commitedText);
    }

    /**
     * Forwards one Base64 video image frame with stage code 5. Unlike the audio handlers, it
     * creates a response bound to linkskyClient, agentId and robotCid when none is stored for
     * eventId. That response is offered under eventId, so an image frame can open an event.
     */
    public static void handleVideoImageRequestAppend(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String eventId, String robotCid, JSONObject msg) {
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleVideoImageRequestAppend => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleVideoImageRequestAppend => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        // param is parsed only after both lookups succeed, unlike in the audio handlers, where it
        // is parsed first.
        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }

        String videoImageBase64 = msg.getString("videoImage");
        // videoImage must be present and valid Base64, since Base64.Decoder throws
        // IllegalArgumentException on malformed input. Decoding runs before the switch, so it also
        // happens for types that end in the default branch.
        byte[] videoImage = Base64.getDecoder().decode(videoImageBase64);
        AgentCallbackType callbackType = robotCallback.getCallbackType();
        switch (callbackType) {
            case AUDIO_VIDEO_2_TTS -> {
                AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2TtsResponse == null) {
                    // The new response is offered under the same eventId that get was queried
                    // with, then used for this frame at once.
                    audioVideo2TtsResponse = new AudioVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2TtsResponse);
                }
                log.info("from agentGw handleVideoImageRequestAppend => {}, {}, [AudioVideo2TtsCallback onRequest]", agentId, eventId);
                ((AudioVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 5, videoImage, agentParam, audioVideo2TtsResponse);
            }
            case AUDIO_VIDEO_2_VLM -> {
                AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2VlmResponse == null) {
                    audioVideo2VlmResponse = new AudioVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2VlmResponse);
                }
                log.info("from agentGw handleVideoImageRequestAppend => {}, {}, [AudioVideo2VlmCallback onRequest]", agentId, eventId);
                ((AudioVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 5, videoImage, agentParam, audioVideo2VlmResponse);
            }
            case ASR_VIDEO_2_TTS -> {
                AsrVideo2TtsResponse asrVideo2TtsResponse = (AsrVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2TtsResponse == null) {
                    asrVideo2TtsResponse = new AsrVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2TtsResponse);
                }
                // The ASR callbacks take an extra argument before the frame bytes, and it is
                // passed as null here.
                log.info("from agentGw handleVideoImageRequestAppend => {}, {}, [AsrVideo2TtsCallback onRequest]", agentId, eventId);
                ((AsrVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 5, null, videoImage, agentParam, asrVideo2TtsResponse);
            }
            case ASR_VIDEO_2_VLM -> {
                AsrVideo2VlmResponse asrVideo2VlmResponse = (AsrVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2VlmResponse == null) {
                    asrVideo2VlmResponse = new AsrVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2VlmResponse);
                }
                log.info("from agentGw handleVideoImageRequestAppend => {}, {}, [AsrVideo2VlmCallback onRequest]", agentId, eventId);
                ((AsrVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 5, null, videoImage, agentParam, asrVideo2VlmResponse);
            }
            // AUDIO_2_LLM and AUDIO_2_TTS land here, so a video frame for an audio-only callback
            // is decoded, logged and dropped.
            default -> {
                log.error("from agentGw handleVideoImageRequestAppend => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        }
    }

    /**
     * Follows the same steps as handleVideoImageRequestAppend. The differences are that it decodes
     * the videoH264 field and passes stage code 4.
     */
    public static void handleVideoH264RequestAppend(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String eventId, String robotCid, JSONObject msg) {
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleVideoH264RequestAppend => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleVideoH264RequestAppend => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }

        String videoH264Base64 = msg.getString("videoH264");
        // An absent or malformed videoH264 field makes decoding fail before any callback runs.
        byte[] videoH264 = Base64.getDecoder().decode(videoH264Base64);
        AgentCallbackType callbackType = robotCallback.getCallbackType();
        switch (callbackType) {
            case AUDIO_VIDEO_2_TTS -> {
                AudioVideo2TtsResponse audioVideo2TtsResponse = (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                // When no response is found, a new one is created and offered under eventId, as in
                // the image handler.
                if (audioVideo2TtsResponse == null) {
                    audioVideo2TtsResponse = new AudioVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2TtsResponse);
                }
                log.info("from agentGw handleVideoH264RequestAppend => {}, {}, [AudioVideo2TtsCallback onRequest]", agentId, eventId);
                ((AudioVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 4, videoH264, agentParam, audioVideo2TtsResponse);
            }
            case AUDIO_VIDEO_2_VLM -> {
                AudioVideo2VlmResponse audioVideo2VlmResponse = (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (audioVideo2VlmResponse == null) {
                    audioVideo2VlmResponse = new AudioVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, audioVideo2VlmResponse);
                }
                log.info("from agentGw handleVideoH264RequestAppend => {}, {}, [AudioVideo2VlmCallback onRequest]", agentId, eventId);
                ((AudioVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 4, videoH264, agentParam, audioVideo2VlmResponse);
            }
            case ASR_VIDEO_2_TTS -> {
                AsrVideo2TtsResponse asrVideo2TtsResponse = (AsrVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2TtsResponse == null) {
                    asrVideo2TtsResponse = new AsrVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2TtsResponse);
                }
                // The ASR variants receive null in the slot before the H264 bytes, matching the
                // image handler.
                log.info("from agentGw handleVideoH264RequestAppend => {}, {}, [AsrVideo2TtsCallback onRequest]", agentId, eventId);
                ((AsrVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 4, null, videoH264, agentParam, asrVideo2TtsResponse);
            }
            case ASR_VIDEO_2_VLM -> {
                AsrVideo2VlmResponse asrVideo2VlmResponse = (AsrVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2VlmResponse == null) {
                    asrVideo2VlmResponse = new AsrVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2VlmResponse);
                }
                log.info("from agentGw handleVideoH264RequestAppend => {}, {}, [AsrVideo2VlmCallback onRequest]", agentId, eventId);
                ((AsrVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 4, null, videoH264, agentParam, asrVideo2VlmResponse);
            }
            // Audio-only callback types end here, and the decoded H264 bytes are discarded.
            default -> {
                log.error("from agentGw handleVideoH264RequestAppend => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
            }
        }
    }
}
