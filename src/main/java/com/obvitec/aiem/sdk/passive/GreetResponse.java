package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.client.LinkskyClient;

/**
 * <h3>Greet Response</h3>
 * <p>
 * <i>Notice:</i>
 * <br>1. Response to Agent Server directly;
 */
public final class GreetResponse extends AgentSdkResponse {

    /**
     * Uses separate greet streams instead of the item-based VLM and TTS calls, so there is no
     * itemId.
     */
    public GreetResponse(LinkskyClient linkskyClient, String agentId, String robotCid) {
        super(linkskyClient, agentId, robotCid);
    }

    /**
     * response greet VLM delta result
     *
     * @param eventId   the event id; uuid type4, required
     * @param textDelta the text increment
     */
    public void onGreetVlmDelta(String eventId, String textDelta) {
        responseGreetVlmDelta(eventId, textDelta);
    }

    /**
     * response greet VLM finish result
     *
     * @param eventId the event id; uuid type4, required
     */
    public void onGreetVlmDone(String eventId) {
        // Ends the greet VLM text for eventId. The TTS side has its own done call below.
        responseGreetVlmDone(eventId);
    }


    /**
     * response greet TTS delta result
     *
     * @param eventId   the event id; uuid type4, required
     * @param textDelta the text increment
     */
    public void onGreetTtsDelta(String eventId, String textDelta) {
        // Unlike onTtsItemDelta, which takes audio bytes, the greet TTS delta takes String
        // textDelta.
        responseGreetTtsDelta(eventId, textDelta);
    }

    /**
     * response greet TTS finish result
     *
     * @param eventId the event id; uuid type4, required
     */
    public void onGreetTtsDone(String eventId) {
        responseGreetTtsDone(eventId);
    }
}
