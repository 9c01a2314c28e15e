package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>ASR & Video to VLM Response</h3>
 *
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class AsrVideo2VlmResponse extends AgentSdkResponse {

    /**
     * Has the same delegating shape as the other responses but no TTS methods. Only VLM text and
     * the XLM skill, interrupt, control and arbiter results can go out through it.
     */
    public AsrVideo2VlmResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    /**
     * response VLM increment result
     *
     * @param eventId   the event id; uuid type4, required
     * @param itemId    the item id
     * @param textDelta the text increment result; required;
     */
    public void onVlmItemDelta(String eventId, String itemId, String textDelta) {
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
        // controlParam is the one argument without a required mark. It is forwarded unchanged,
        // null included.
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
