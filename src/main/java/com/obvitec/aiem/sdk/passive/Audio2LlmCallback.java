package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_2_LLM}
 */
public abstract class Audio2LlmCallback extends PassiveCallback {

    public Audio2LlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null during the base constructor. The
        // subclass tag is fixed here.
        callbackType = AgentCallbackType.AUDIO_2_LLM;
    }

    /**
     * request audio to LLM
     *
     * @param agentId     the agent id
     * @param eventId     event id, uuid type4, required
     * @param type        0 start, 1 audio append, 2 commit
     * @param audio       audio data
     * @param inputParams other params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agentId, String eventId, int type, byte[] audio, AgentParam inputParams,
                                   Audio2LlmResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agentId      the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, Audio2LlmResponse response) {
        // Do nothing
    }

}
