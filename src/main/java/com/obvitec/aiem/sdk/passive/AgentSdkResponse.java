/*
 * Turns passive-mode agent results into JSON text events and pushes them through a LinkskyClient.
 * Every response method fills the same header (type, agentId, agentMode set to the passive policy,
 * robotCid written twice as robotCid and cid, and eventId), adds its own fields, serializes once,
 * sends with sendText(agentId, eventId, ...), and then refreshes updateTs. Subclasses choose which
 * events a callback may emit by wrapping the protected methods in public ones, while onError and
 * the three TTS methods are already public here. No method checks call order, so nothing stops a
 * done event from being sent before any delta.
 */
package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import lombok.Getter;

public abstract class AgentSdkResponse {

    /**
     * The single outlet for every event; each method makes exactly one sendText call on it and
     * keeps no other per-call state.
     */
    protected final LinkskyClient linkskyClient;

    /**
     * Copied into each payload and also passed as the first argument to sendText.
     */
    protected final String agentId;

    /**
     * Written under two keys, robotCid and cid, with the same value in every payload.
     */
    protected final String robotCid;

    /**
     * Wall-clock millis of the last completed send, or of construction if nothing has been sent
     * yet. It is volatile so a reader on another thread sees the latest stamp; it is written after
     * sendText returns, so a send that throws leaves the old value.
     */
    @Getter
    protected volatile long updateTs;

    /**
     * Stores the three values without null checks and stamps updateTs with the current time, so
     * updateTs is never zero even before the first send.
     */
    public AgentSdkResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        this.linkskyClient = linkskyClient;
        this.agentId = agentId;
        this.robotCid = robotCid;
        this.updateTs = System.currentTimeMillis();
    }

    /**
     * Reports a failure for eventId with a numeric code and a message; unlike most senders it is
     * public, so it can be reached on every subclass.
     */
    public void onError(String eventId, int errorCode, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_ERROR.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("errorCode", errorCode);
        jsonObject.put("errorMsg", errorMsg);
        String content = jsonObject.toJSONString();
        // The same string goes in both text slots; only responseTtsItemDelta passes two different
        // strings.
        linkskyClient.sendText(agentId, eventId, content, content);
        // Set only after sendText returns, so an exception from the client skips the stamp and
        // propagates to the caller.
        updateTs = System.currentTimeMillis();
    }

    /**
     * Sends a partial ASR transcript under text; nothing here limits how many are sent for one
     * eventId before responseAsrFinal.
     */
    protected void responseAsrMiddle(String eventId, String middleAsr) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_ASR_RESPONSE_MIDDLE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("text", middleAsr);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();

    }

    /**
     * Sends the final ASR transcript; the payload has the same shape as responseAsrMiddle and only
     * the type differs.
     */
    protected void responseAsrFinal(String eventId, String finalAsr) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_ASR_RESPONSE_FINAL.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("text", finalAsr);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Sends one text fragment of an LLM output item; the same itemId is carried by each fragment
     * and by the matching responseLlmItemDone.
     */
    protected void responseLlmItemDelta(String eventId, String itemId, String textDelta) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_LLM_RESPONSE_ITEM_DELTA.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        jsonObject.put("text", textDelta);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Marks the end of the item named by itemId; it carries no text, only the header and itemId.
     */
    protected void responseLlmItemDone(String eventId, String itemId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_LLM_RESPONSE_ITEM_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Sends a skill event with its type and name; skillParam is optional.
     */
    protected void responseXlmSkill(String eventId, String itemId, String skillType, String skillName, AgentParam skillParam) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_XLM_RESPONSE_SKILL.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        jsonObject.put("skillType", skillType);
        jsonObject.put("skillName", skillName);
        // When skillParam is null the key is left out; otherwise only its getExtParam() value is
        // stored, not the AgentParam itself, unlike responseXlmControl and responseXlmArbiter.
        if (skillParam != null) {
            jsonObject.put("skillParam", skillParam.getExtParam());
        }
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Sends the interrupt type and tips as plain strings, with no itemId.
     */
    protected void responseXlmInterrupt(String eventId, String interruptType, String interruptTips) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_XLM_RESPONSE_INTERRUPT.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("interruptType", interruptType);
        jsonObject.put("interruptTips", interruptTips);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    protected void responseXlmControl(String eventId, String controlType, AgentParam controlParam) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_XLM_RESPONSE_CONTROL.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("controlType", controlType);
        // The AgentParam object is put as-is, so its JSON form is whatever fastjson2 writes for
        // that class, and a null value is put without a check.
        jsonObject.put("controlParam", controlParam);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    protected void responseXlmArbiter(String eventId, String decision, AgentParam arbParam) {
        JSONObject jsonObject = new JSONObject();
        // Uses the function-call arbiter event type rather than an XLM response type, though the
        // header is the same; decision is a string and arbParam is put as the whole object.
        jsonObject.put("type", AgentEventType.AGENTSDK_FUNCTION_CALL_ARBITER.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("decision", decision);
        jsonObject.put("arbParam", arbParam);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Closes the LLM response for eventId; the payload holds only the header fields.
     */
    protected void responseLlmDone(String eventId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_LLM_RESPONSE_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }


    /**
     * Same shape as responseLlmItemDelta; the VLM and LLM streams differ only in their event type.
     */
    protected void responseVlmItemDelta(String eventId, String itemId, String textDelta) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_VLM_RESPONSE_ITEM_DELTA.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        jsonObject.put("text", textDelta);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Closes one VLM item; pairs with responseVlmItemDelta through itemId.
     */
    protected void responseVlmItemDone(String eventId, String itemId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_VLM_RESPONSE_ITEM_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Closes the VLM response for eventId with header fields only.
     */
    protected void responseVlmDone(String eventId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_VLM_RESPONSE_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Greeting text fragment from the VLM; unlike the item deltas it has no itemId, so fragments
     * share only eventId.
     */
    protected void responseGreetVlmDelta(String eventId, String textDelta) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_GREET_RESPONSE_VLM_DELTA.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("text", textDelta);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Ends the greeting VLM stream for eventId.
     */
    protected void responseGreetVlmDone(String eventId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_GREET_RESPONSE_VLM_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * This greeting TTS delta carries text, not audio bytes, which sets it apart from
     * responseTtsItemDelta.
     */
    protected void responseGreetTtsDelta(String eventId, String textDelta) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_GREET_RESPONSE_TTS_DELTA.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("text", textDelta);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Ends the greeting TTS stream for eventId.
     */
    protected void responseGreetTtsDone(String eventId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_GREET_RESPONSE_TTS_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Builds two payloads. contentWithAudio carries the Base64 audio. content has the same fields
     * minus "audio" but keeps "audioLen". A null audio array throws before anything is sent.
     */
    public void responseTtsItemDelta(String eventId, String itemId, byte[] audio) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_TTS_RESPONSE_ITEM_DELTA.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        // Base64 yields 4 chars per 3 input bytes, rounded up with padding: a 3-byte chunk becomes
        // 4 chars, a 5-byte chunk 8 chars.
        jsonObject.put("audio", new String(Base64.getEncoder().encode(audio), StandardCharsets.UTF_8));
        // audioLen is the raw byte count, not the encoded length, so the 5-byte example gives
        // audioLen 5 beside an 8-char audio string.
        jsonObject.put("audioLen", audio.length);
        String contentWithAudio = jsonObject.toJSONString();
        // Removal must come after contentWithAudio is serialized; done earlier, both strings would
        // lack the audio.
        jsonObject.remove("audio");
        String content = jsonObject.toJSONString();
        // The first text slot carries the audio, the second the same event without it.
        linkskyClient.sendText(agentId, eventId, contentWithAudio, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Ends one TTS item by itemId; being public here, it is callable on every subclass.
     */
    public void responseTtsItemDone(String eventId, String itemId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_TTS_RESPONSE_ITEM_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        jsonObject.put("itemId", itemId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

    /**
     * Ends all TTS output for eventId with header fields only.
     */
    public void responseTtsDone(String eventId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", AgentEventType.AGENTSDK_TTS_RESPONSE_DONE.getEventType());
        jsonObject.put("agentId", agentId);
        jsonObject.put("agentMode", AgentPolicy.PASSIVE.getPolicy());
        jsonObject.put("robotCid", robotCid);
        jsonObject.put("cid", robotCid);
        jsonObject.put("eventId", eventId);
        String content = jsonObject.toJSONString();
        linkskyClient.sendText(agentId, eventId, content, content);
        updateTs = System.currentTimeMillis();
    }

}
