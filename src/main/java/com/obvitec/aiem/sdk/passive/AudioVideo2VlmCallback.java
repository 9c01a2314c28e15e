package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_VIDEO_2_VLM}
 */
public abstract class AudioVideo2VlmCallback extends PassiveCallback {

    /**
     * onFunctionCall names its first parameter agentId, while onRequest calls it agent. Both hold
     * the agent id.
     */
    public AudioVideo2VlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null while the base constructor runs.
        callbackType = AgentCallbackType.AUDIO_VIDEO_2_VLM;
    }

    /**
     * request audio and video to VLM
     *
     * @param agent       the agent id
     * @param eventId     event id, uuid type4, required
     * @param readOnly    read only flag
     * @param audioBuffer audio data
     * @param inputParams other inputParams
     * @param response    return to server directly
     */
    public abstract void onRequest(String agent, String eventId, int readOnly, byte[] audioBuffer, AgentParam inputParams,
                                   AudioVideo2VlmResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agentId      the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, AudioVideo2VlmResponse response) {
        // Do nothing
    }

}
