/*
 * Gives ASR-to-TTS callbacks public wrappers for the LLM text, skill, interrupt, control and
 * arbiter events plus TTS audio item, item-done and done events, each forwarding its arguments
 * unchanged to the AgentSdkResponse method of the same kind. The TTS wrappers call methods that
 * are already public on the base, so they only add names in the on-prefix style. Each call sends
 * one JSON message at once and refreshes updateTs; the class is final.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

public final class Asr2TtsResponse extends AgentSdkResponse {

    public Asr2TtsResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    public void onLlmItemDelta(String eventId, String itemId, String textDelta) {
        responseLlmItemDelta(eventId, itemId, textDelta);
    }

    public void onLlmItemDone(String eventId, String itemId) {
        responseLlmItemDone(eventId, itemId);
    }

    public void onLlmDone(String eventId) {
        responseLlmDone(eventId);
    }

    public void onSkill(String eventId, String itemId, String skillType, String skillName, AgentParam skillParam) {
        responseXlmSkill(eventId, itemId, skillType, skillName, skillParam);
    }

    public void onInterrupt(String eventId, String interruptType, String interruptTips) {
        responseXlmInterrupt(eventId, interruptType, interruptTips);
    }

    public void onControl(String eventId, String controlType, AgentParam controlParam) {
        responseXlmControl(eventId, controlType, controlParam);
    }

    public void onArbiter(String eventId, String decision, AgentParam arbParam) {
        responseXlmArbiter(eventId, decision, arbParam);
    }

    /**
     * audioDelta must not be null: the base Base64-encodes it and throws before anything is sent.
     */
    public void onTtsItemDelta(String eventId, String itemId, byte[] audioDelta) {
        responseTtsItemDelta(eventId, itemId, audioDelta);
    }

    public void onTtsItemDone(String eventId, String itemId) {
        responseTtsItemDone(eventId, itemId);
    }

    public void onTtsDone(String eventId) {
        responseTtsDone(eventId);
    }

}
