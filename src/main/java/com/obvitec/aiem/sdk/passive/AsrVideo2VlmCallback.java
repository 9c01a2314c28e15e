package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#ASR_VIDEO_2_VLM}
 */
public abstract class AsrVideo2VlmCallback extends PassiveCallback {

    /**
     * onRequest takes eventId, readOnly and then sessionId. Audio2TtsCallback takes sessionId
     * before readOnly, so code shared between them must not assume one order.
     */
    public AsrVideo2VlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is still null while the PassiveCallback
        // constructor runs. Each passive subclass tags itself this way.
        callbackType = AgentCallbackType.ASR_VIDEO_2_VLM;
    }

    /**
     * request ASR and video to VLM
     *
     * @param agent       the agent id
     * @param eventId     event id, uuid type4, required
     * @param readOnly    read only flag
     * @param sessionId   session id
     * @param audioBuffer request data
     * @param inputParams other params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agent, String eventId, int readOnly, String sessionId, byte[] audioBuffer,
                                   AgentParam inputParams, AsrVideo2VlmResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agent        the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agent, String eventId, FunctionCallInfo functionCall, AsrVideo2VlmResponse response) {
        // Do nothing
    }

}
