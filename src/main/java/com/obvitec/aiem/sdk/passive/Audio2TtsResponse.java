package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>Audio to TTS Response</h3>
 * <p>
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class Audio2TtsResponse extends AgentSdkResponse {

    /**
     * Covers ASR, LLM text, TTS audio and XLM results. Unlike the other TTS responses it has no
     * VLM methods, so its model text goes through the LLM calls.
     */
    public Audio2TtsResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    /**
     * response ASR middle result
     *
     * @param eventId   the event id; uuid type4, required
     * @param asrMiddle the ASR middle result content; required
     */
    public void onAsrMiddle(String eventId, String asrMiddle) {
        responseAsrMiddle(eventId, asrMiddle);
    }

    /**
     * response ASR final result
     *
     * @param eventId  the event id; uuid type4, required
     * @param asrFinal the ASR final result content; required
     */
    public void onAsrFinal(String eventId, String asrFinal) {
        responseAsrFinal(eventId, asrFinal);
    }

    /**
     * response LLM increment result
     *
     * @param eventId   the event id; uuid type4, required
     * @param itemId    the item id
     * @param textDelta the LLM text increment; required
     */
    public void onLlmItemDelta(String eventId, String itemId, String textDelta) {
        // LLM text for this mode is sent here. This class has no separate VLM text stream.
        responseLlmItemDelta(eventId, itemId, textDelta);
    }

    /**
     * response LLM item complete result
     *
     * @param eventId the event id; uuid type4, required
     * @param itemId  the item id
     */
    public void onLlmItemDone(String eventId, String itemId) {
        responseLlmItemDone(eventId, itemId);
    }

    /**
     * response LLM finish result
     *
     * @param eventId the event id; uuid type4, required
     */
    public void onLlmDone(String eventId) {
        responseLlmDone(eventId);
    }

    /**
     * response XLM skill call info to server
     *
     * @param eventId    the event id; uuid type4, required
     * @param itemId     the item id
     * @param skillType  the skill type; required
     * @param skillName  the skill name; required
     * @param skillParam the input param object of the skill; required
     */
    public void onSkill(String eventId, String itemId, String skillType, String skillName, AgentParam skillParam) {
        responseXlmSkill(eventId, itemId, skillType, skillName, skillParam);
    }

    /**
     * response TTS increment result
     *
     * @param eventId    the event id; uuid type4, required
     * @param itemId     the item id
     * @param audioDelta the audio increment result; required;
     */
    public void onTtsItemDelta(String eventId, String itemId, byte[] audioDelta) {
        // Audio increments are bytes. The array reference goes straight to the base call, and this
        // method makes no copy.
        responseTtsItemDelta(eventId, itemId, audioDelta);
    }

    /**
     * response XLM interrupt info to server
     *
     * @param eventId       the event id; uuid type4, required
     * @param interruptType the interrupt type; required;
     * @param interruptTips the interrupt tips; required
     */
    public void onInterrupt(String eventId, String interruptType, String interruptTips) {
        responseXlmInterrupt(eventId, interruptType, interruptTips);
    }

    /**
     * response XLM control info to server
     *
     * @param eventId      the event id; uuid type4, required
     * @param controlType  the control type; required
     * @param controlParam the params of the control command
     */
    public void onControl(String eventId, String controlType, AgentParam controlParam) {
        responseXlmControl(eventId, controlType, controlParam);
    }

    /**
     * response XLM arbiter info to server
     *
     * @param eventId  the event id; uuid type4, required
     * @param decision the xlm decision;
     * @param arbParam the params of xlm decision;
     */
    public void onArbiter(String eventId, String decision, AgentParam arbParam) {
        responseXlmArbiter(eventId, decision, arbParam);
    }

    /**
     * response TTS item complete result
     *
     * @param eventId the event id; uuid type4, required
     * @param itemId  the item id
     */
    public void onTtsItemDone(String eventId, String itemId) {
        // Declared after the XLM methods, but it belongs with onTtsItemDelta. It completes the
        // item those audio deltas were sent under, and onTtsDone ends TTS output for the event.
        responseTtsItemDone(eventId, itemId);
    }

    /**
     * response TTS finish result
     *
     * @param eventId the event id; uuid type4, required
     */
    public void onTtsDone(String eventId) {
        responseTtsDone(eventId);
    }

}
