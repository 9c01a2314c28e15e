/*
 * Narrows AgentSdkResponse for ASR-to-LLM callbacks: each public on-method forwards its arguments
 * unchanged to the protected sender of the same kind, covering LLM text deltas, item and response
 * completion, skills, interrupts, control and arbiter events. Every call sends one JSON message at
 * once and refreshes updateTs. The final class adds no state, and the base's public onError and
 * TTS methods stay callable on it.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;

public final class Asr2LlmResponse extends AgentSdkResponse {

    public Asr2LlmResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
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


}
