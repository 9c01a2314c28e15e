package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>Audio to LLM Response</h3>
 * <p>
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class Audio2LlmResponse extends AgentSdkResponse {

    /**
     * Offers ASR and LLM text results plus XLM calls. It has no TTS or VLM methods, so audio
     * output cannot be sent through this response.
     */
    public Audio2LlmResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    /**
     * response ASR middle result
     *
     * @param eventId   the event id; uuid type4, required
     * @param asrMiddle the ASR middle result content; required
     */
    public void onAsrMiddle(String eventId, String asrMiddle) {
        // Middle results are interim ASR text. onAsrFinal carries the final text for the same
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
     * response LLM increment result
     *
     * @param eventId   the event id; uuid type4, required
     * @param itemId    the item id
     * @param textDelta the LLM text increment; required
     */
    public void onLlmItemDelta(String eventId, String itemId, String textDelta) {
        // Deltas for one item share itemId. onLlmItemDone completes that item, and onLlmDone
        // finishes the whole LLM result.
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
     * response XLM interrupt info to server
     *
     * @param eventId       the event id; uuid type4, required
     * @param interruptType the interrupt type; required;
     * @param interruptTips the interrupt tips; required
     */
    public void onInterrupt(String eventId, String interruptType, String interruptTips) {
        // interruptType and interruptTips are both required, and both are passed through
        // without any check here.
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

}
