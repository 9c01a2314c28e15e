package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_VIDEO_2_VLM}
 */
public abstract class AudioVideo2VlmCallback extends PassiveCallback {

    public AudioVideo2VlmCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null while the base constructor runs.
        callbackType = AgentCallbackType.AUDIO_VIDEO_2_VLM;
    }

    /**
     * request audio and video to VLM
     *
     * @param agentId     the agent id
     * @param eventId     event id, uuid type4, required
     * @param type        0 start, 1 audio append, 2 commit, 4 H.264 video, 5 video image
     * @param data        audio or video data
     * @param inputParams other inputParams
     * @param response    return to server directly
     */
    public abstract void onRequest(String agentId, String eventId, int type, byte[] data, AgentParam inputParams,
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
