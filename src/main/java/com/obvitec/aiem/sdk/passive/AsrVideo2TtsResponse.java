package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>ASR & Video to VLM/TTS Response</h3>
 *
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class AsrVideo2TtsResponse extends AgentSdkResponse {

    /**
     * Passes the client, agent id and robot cid to the base, and holds no state of its own. Every
     * method below is a one-line delegate to the inherited response call of the same name.
     */
    public AsrVideo2TtsResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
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
        // This class carries both VLM text and TTS audio. Both streams are keyed by eventId plus
        // itemId, and text deltas for one item share the same itemId.
        responseVlmItemDelta(eventId, itemId, textDelta);
    }

    /**
     * response VLM item complete result
     *
     * @param eventId the event id; uuid type4, required
     * @param itemId  the item id
     */
    public void onVlmItemDone(String eventId, String itemId) {
        // Completes the item that onVlmItemDelta sent under itemId. onVlmDone then ends the VLM
        // result for the whole event.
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
     * @param itemId     the item id of the skill call; required;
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
        // decision and arbParam carry no required mark, and this method does no null check on
        // either.
        responseXlmArbiter(eventId, decision, arbParam);
    }

    /**
     * response TTS increment result
     *
     * @param eventId    the event id; uuid type4, required
     * @param itemId     the item id
     * @param audioDelta the tts increment result; required;
     */
    public void onTtsItemDelta(String eventId, String itemId, byte[] audioDelta) {
        // Audio increments are raw bytes, not text. The array reference is handed straight to the
        // base call, and this method makes no copy.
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
