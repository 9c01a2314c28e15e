/*
 * Handles a text request for an agent and passes it to that agent's registered passive callback.
 * The message's optional "param" object becomes an AgentParam. agentId resolves to a callback
 * type, and that type to a PassiveCallback. The switch then casts the callback to its concrete
 * interface and calls onRequest with a matching response object. Response objects are kept per
 * eventId in AgentSdkResponseMgr, so later messages for the same event reuse the object that
 * replies through linkskyClient for this agentId and robotCid.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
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
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AsrRequestTextMsgHandler {
    
    public static void handleAsrRequestText(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String robotCid, String eventId,
                                            JSONObject msg) {
        String text = msg.getString("text");
        // When "param" is absent, a default AgentParam.create() is used instead, so onRequest
        // never receives a null parameter object.
        JSONObject param = msg.getJSONObject("param");
        AgentParam agentParam = null;
        if (param != null) {
            agentParam = new AgentParam(param);
        } else {
            agentParam = AgentParam.create();
        }
        
        // A null result stops handling before any response object is created or registered for
        // eventId.
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleAsrRequestText => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }
        
        PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleAsrRequestText => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }
        
        // The switch reads the type reported by the callback itself, not agentCallbackType. Each
        // cast below relies on that reported type matching the callback's real class.
        AgentCallbackType callbackType = robotCallback.getCallbackType();
        
        switch (callbackType) {
            case ASR_2_LLM: {
                // Reuses the response already stored for eventId, or creates one and stores it so
                // later messages for the same event find it. An entry of a different response
                // class under the same eventId would make this cast throw ClassCastException.
                Asr2LlmResponse asr2LlmResponse = (Asr2LlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asr2LlmResponse == null) {
                    asr2LlmResponse = new Asr2LlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asr2LlmResponse);
                    
                }
                log.info("from agentGw handleAsrRequestText => {}, {}, [Asr2LlmCallback onRequest]", agentId, eventId);
                ((Asr2LlmCallback) robotCallback).onRequest(agentId, eventId, text, agentParam, asr2LlmResponse);
                break;
            }
            case ASR_2_TTS: {
                Asr2TtsResponse asr2TtsResponse = (Asr2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asr2TtsResponse == null) {
                    asr2TtsResponse = new Asr2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asr2TtsResponse);
                    
                }
                log.info("from agentGw handleAsrRequestText => {}, {}, [Asr2TtsCallback onRequest]", agentId, eventId);
                ((Asr2TtsCallback) robotCallback).onRequest(agentId, eventId, text, agentParam, asr2TtsResponse);
                break;
            }
            case ASR_VIDEO_2_VLM: {
                AsrVideo2VlmResponse asrVideo2VlmResponse = (AsrVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2VlmResponse == null) {
                    asrVideo2VlmResponse = new AsrVideo2VlmResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2VlmResponse);
                    
                }
                log.info("from agentGw handleAsrRequestText => {}, {}, [AsrVideo2VlmCallback onRequest]", agentId, eventId);
                ((AsrVideo2VlmCallback) robotCallback).onRequest(agentId, eventId, 3, text, null, agentParam, asrVideo2VlmResponse);
                break;
            }
            case ASR_VIDEO_2_TTS: {
                log.info("from agentGw handleAsrRequestText => {}, {}, [AsrVideo2TtsCallback onRequest]", agentId, eventId);
                // This case follows the same get-or-create pattern as the others, except that its
                // log line is written before the lookup.
                AsrVideo2TtsResponse asrVideo2TtsResponse = (AsrVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
                if (asrVideo2TtsResponse == null) {
                    asrVideo2TtsResponse = new AsrVideo2TtsResponse(linkskyClient, agentId, robotCid);
                    AgentSdkResponseMgr.offer(eventId, asrVideo2TtsResponse);
                    
                }
                ((AsrVideo2TtsCallback) robotCallback).onRequest(agentId, eventId, 3, text, null, agentParam, asrVideo2TtsResponse);
                break;
            }
            // Any other callback type is only logged. No response is created or stored for the
            // event, and onRequest is not called.
            default: {
                log.error("from agentGw handleAsrRequestText => {}, {}, [unexpected callbackType {}]", agentId, eventId, callbackType);
                break;
            }
        }
    }
    
}
