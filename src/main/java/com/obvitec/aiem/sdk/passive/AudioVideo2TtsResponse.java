package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>Audio & Video to TTS Response</h3>
 * <p>
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class AudioVideo2TtsResponse extends AgentSdkResponse {

    /**
     * This is the widest response, covering ASR, VLM text, XLM and TTS audio. It has no LLM
     * methods, so model text for this mode is sent with the VLM calls.
     */
    public AudioVideo2TtsResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    /**
     * response ASR middle result
     *
     * @param eventId   the event id; uuid type4, required
     * @param asrMiddle the ASR middle result content; required
     */
    public void onAsrMiddle(String eventId, String asrMiddle) {
        // Middle results are interim ASR text, and onAsrFinal carries the final text for the same
        // eventId.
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
     * response VLM increment result
     *
     * @param eventId   the event id; uuid type4, required
     * @param itemId    the item id
     * @param textDelta the text increment result; required;
     */
    public void onVlmItemDelta(String eventId, String itemId, String textDelta) {
        // Text deltas of one item share itemId. onVlmItemDone completes that item, and onVlmDone
        // ends the VLM result.
        responseVlmItemDelta(eventId, itemId, textDelta);
    }

    /**
     * response VLM item complete result
     *
     * @param eventId the event id; uuid type4, required
     * @param itemId  the item id
     */
    public void onVlmItemDone(String eventId, String itemId) {
        responseVlmItemDone(eventId, itemId);
    }

    /**
     * response VLM finish result
     *
     * @param eventId the event id; uuid type4, required
     */
    public void onVlmDone(String eventId) {
        responseVlmDone(eventId);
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
        // decision and arbParam carry no required mark, and this method checks neither.
        responseXlmArbiter(eventId, decision, arbParam);
    }


    /**
     * response TTS increment result
     *
     * @param eventId    the event id; uuid type4, required
     * @param itemId     the item id
     * @param audioDelta the audio increment result; required;
     */
    public void onTtsItemDelta(String eventId, String itemId, byte[] audioDelta) {
        // Audio deltas are bytes, and the reference is passed on without a copy made here.
        // onTtsItemDone and onTtsDone close the item and the stream.
        responseTtsItemDelta(eventId, itemId, audioDelta);
    }

    /**
     * response TTS item complete result
     *
     * @param eventId the event id; uuid type4, required
     * @param itemId  the item id
     */
    public void onTtsItemDone(String eventId, String itemId) {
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
