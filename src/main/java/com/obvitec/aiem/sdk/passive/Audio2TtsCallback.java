package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_2_TTS}
 */
public abstract class Audio2TtsCallback extends PassiveCallback {

    /**
     * Here sessionId comes before readOnly. AsrVideo2VlmCallback takes them the other way round,
     * so handlers written for both must not assume one order.
     */
    public Audio2TtsCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null while the base constructor runs.
        callbackType = AgentCallbackType.AUDIO_2_TTS;
    }

    /**
     * request audio to TTS
     *
     * @param agent      the agent id
     * @param eventId    event id, uuid type4, required
     * @param sessionId  session id
     * @param readOnly   readOnly mode
     * @param audioData  audio data
     * @param inputParam other request params
     * @param response   return to server directly
     */
    public abstract void onRequest(String agent, String eventId, String sessionId, int readOnly, byte[] audioData,
                                   AgentParam inputParam, Audio2TtsResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agent        the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agent, String eventId, FunctionCallInfo functionCall, Audio2TtsResponse response) {
        // do nothing
    }

}
