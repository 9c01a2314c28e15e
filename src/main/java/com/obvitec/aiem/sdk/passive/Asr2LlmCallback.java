/*
 * Base for ASR-to-LLM passive handlers: the constructor sets callbackType to ASR_2_LLM after the
 * parent runs, subclasses must implement onRequest, and onFunctionCall does nothing unless
 * overridden; both reply through the given Asr2LlmResponse.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

public abstract class Asr2LlmCallback extends PassiveCallback {

    public Asr2LlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        this.callbackType = AgentCallbackType.ASR_2_LLM;
    }

    public abstract void onRequest(String agentId, String eventId, String text, AgentParam param,
            Asr2LlmResponse response);

    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall,
            Asr2LlmResponse response) {
    }

}
