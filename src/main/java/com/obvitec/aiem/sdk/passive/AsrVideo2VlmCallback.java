package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#ASR_VIDEO_2_VLM}
 */
public abstract class AsrVideo2VlmCallback extends PassiveCallback {

    public AsrVideo2VlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is still null while the PassiveCallback
        // constructor runs. Each passive subclass tags itself this way.
        callbackType = AgentCallbackType.ASR_VIDEO_2_VLM;
    }

    /**
     * request ASR and video to VLM
     *
     * @param agentId     the agent id
     * @param eventId     event id, uuid type4, required
     * @param videoType   3 ASR text, 4 H.264 video, 5 video image
     * @param text        recognized text
     * @param video       video data
     * @param inputParams other params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agentId, String eventId, int videoType, String text, byte[] video,
                                   AgentParam inputParams, AsrVideo2VlmResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agentId      the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, AsrVideo2VlmResponse response) {
        // Do nothing
    }

}
