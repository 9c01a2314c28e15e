package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_2_LLM}
 */
public abstract class Audio2LlmCallback extends PassiveCallback {

    /**
     * onRequest here gets sessionId in the second position and no separate eventId. onFunctionCall
     * still receives an eventId.
     */
    public Audio2LlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null during the base constructor. The
        // subclass tag is fixed here.
        callbackType = AgentCallbackType.AUDIO_2_LLM;
    }

    /**
     * request audio to LLM
     *
     * @param agent       the agent id
     * @param sessionId   the event/session id
     * @param readOnly    readOnly chat
     * @param audio       audio data
     * @param inputParams other params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agent, String sessionId, int readOnly, byte[] audio, AgentParam inputParams,
                                   Audio2LlmResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agent        the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agent, String eventId, FunctionCallInfo functionCall, Audio2LlmResponse response) {
        // Do nothing
    }

}
