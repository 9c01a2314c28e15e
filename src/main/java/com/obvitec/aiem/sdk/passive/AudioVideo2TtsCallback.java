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
     * onRequest has no sessionId argument, unlike the ASR-video-to-VLM and audio-to-TTS callbacks.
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
     * @param agent       the agent id
     * @param eventId     event id, uuid type4, required
     * @param readOnly    read only flag
     * @param audioBuffer audio data
     * @param inputParams other request params
     * @param response    return to server directly
     */
    public abstract void onRequest(String agent, String eventId, int readOnly, byte[] audioBuffer, AgentParam inputParams,
                                   AudioVideo2TtsResponse response);

    /**
     * function calling info from server; does nothing by default
     *
     * @param agent        the agent id
     * @param eventId      event id, uuid type4, required
     * @param functionCall function call object, required
     * @param response     return to server directly
     */
    public void onFunctionCall(String agent, String eventId, FunctionCallInfo functionCall, AudioVideo2TtsResponse response) {
        // Do nothing
    }

}
