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
    public Audio2LlmResponse(LinkskyClient client, String agent, String robotCid) {
        super(client, agent, robotCid);
    }

    /**
     * response ASR middle result
     *
     * @param eventId the event id; uuid type4, required
     * @param asrMid  the ASR middle result content; required
     */
    public void onAsrMiddle(String eventId, String asrMid) {
        // Middle results are interim ASR text. onAsrFinal carries the final text for the same
        // eventId.
        responseAsrMiddle(eventId, asrMid);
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
     * @param llmItemId the item id
     * @param llmText   the LLM text increment; required
     */
    public void onLlmItemDelta(String eventId, String llmItemId, String llmText) {
        // Deltas for one item share llmItemId. onLlmItemDone completes that item, and onLlmDone
        // finishes the whole LLM result.
        responseLlmItemDelta(eventId, llmItemId, llmText);
    }

    /**
     * response LLM item complete result
     *
     * @param eventId   the event id; uuid type4, required
     * @param llmItemId the item id
     */
    public void onLlmItemDone(String eventId, String llmItemId) {
        responseLlmItemDone(eventId, llmItemId);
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
     * @param topic      the skill type; required
     * @param dataCode   the skill name; required
     * @param inputParam the input param object of the skill; required
     */
    public void onSkill(String eventId, String itemId, String topic, String dataCode, AgentParam inputParam) {
        responseXlmSkill(eventId, itemId, topic, dataCode, inputParam);
    }

    /**
     * response XLM interrupt info to server
     *
     * @param eventId            the event id; uuid type4, required
     * @param interruptReason    the interrupt type; required;
     * @param interruptDirection the interrupt tips; required
     */
    public void onInterrupt(String eventId, String interruptReason, String interruptDirection) {
        // interruptReason and interruptDirection are both required, and both are passed through
        // without any check here.
        responseXlmInterrupt(eventId, interruptReason, interruptDirection);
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
     * @param eventId     the event id; uuid type4, required
     * @param decision    the xlm decision;
     * @param inputParams the params of xlm decision;
     */
    public void onArbiter(String eventId, String decision, AgentParam inputParams) {
        responseXlmArbiter(eventId, decision, inputParams);
    }

}
