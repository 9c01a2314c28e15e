package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.FunctionCallInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;

/**
 * passive callback for {@link com.obvitec.aiem.sdk.enums.AgentCallbackType#AUDIO_VIDEO_2_TTS}
 */
public abstract class AudioVideo2TtsCallback extends PassiveCallback {

    /**
     * onRequest has no itemId argument, unlike the audio-to-TTS callback.
     * eventId is the only per-request id it gets.
     */
    public AudioVideo2TtsCallback(AgentSdk agentSdk) {
        super(agentSdk);
        // Set after super() returns, so callbackType is null during the base constructor.
        callbackType = AgentCallbackType.AUDIO_VIDEO_2_TTS;
    }

    /**
     * request audio and video to TTS
     *
     * @param agentId     the agent id
     * @param eventId     event id, uuid type4, required
     * @param type        0 start, 1 audio append, 2 commit, 4 H.264 video, 5 video image
     * @param data        audio or video data
     * @param inputParams other request params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agentId, String eventId, int type, byte[] data, AgentParam inputParams,
                                   AudioVideo2TtsResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agentId      the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agentId, String eventId, FunctionCallInfo functionCall, AudioVideo2TtsResponse response) {
        // Do nothing
    }

}
