/*
 * Base for ASR-to-TTS passive handlers: the constructor marks callbackType as ASR_2_TTS after the
 * parent constructor, subclasses must implement onRequest, and the default onFunctionCall ignores
 * the call; replies go through the supplied Asr2TtsResponse.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class Asr2TtsCallback extends PassiveCallback {


    public Asr2TtsCallback(AgentSdk agentSdk) {
        super(agentSdk);
        this.callbackType = AgentCallbackType.ASR_2_TTS;
    }

    public abstract void onRequest(String agentId, String eventId, String text, AgentParam param, Asr2TtsResponse response);

    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, Asr2TtsResponse response) {
    }
}
