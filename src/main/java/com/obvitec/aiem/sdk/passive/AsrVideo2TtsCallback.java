/*
 * Base for passive handlers that receive text together with video: the constructor sets
 * callbackType to ASR_VIDEO_2_TTS, the abstract onRequest also gets an int videoType and the raw
 * video bytes, and onFunctionCall is an empty default; replies go through an AsrVideo2TtsResponse.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AsrVideo2TtsCallback extends PassiveCallback {


    public AsrVideo2TtsCallback(AgentSdk agentSdk) {
        super(agentSdk);
        this.callbackType = AgentCallbackType.ASR_VIDEO_2_TTS;
    }

    public abstract void onRequest(String agentId, String eventId, int videoType, String text, byte[] video, AgentParam param, AsrVideo2TtsResponse response);

    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, AsrVideo2TtsResponse response) {
    }
}
