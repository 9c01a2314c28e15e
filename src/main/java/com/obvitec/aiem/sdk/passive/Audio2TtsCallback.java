package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_2_TTS}
 */
public abstract class Audio2TtsCallback extends PassiveCallback {

    public Audio2TtsCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null while the base constructor runs.
        callbackType = AgentCallbackType.AUDIO_2_TTS;
    }

    /**
     * request audio to TTS
     *
     * @param agentId    the agent id
     * @param eventId    event id, uuid type4, required
     * @param itemId     item id
     * @param type       0 start, 1 audio append, 2 commit
     * @param audioData  audio data
     * @param inputParam other request params
     * @param response   return to server directly
     */
    public abstract void onRequest(String agentId, String eventId, String itemId, int type, byte[] audioData,
                                   AgentParam inputParam, Audio2TtsResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agentId      the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, Audio2TtsResponse response) {
        // do nothing
    }

}
