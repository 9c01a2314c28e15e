/*
 * Gives the event path one static entry point per gateway request kind. The methods hold no logic:
 * each non-empty one passes its arguments unchanged to a handler in the passive package or to
 * RobotStateMsgHandler. LinkskyClientInboundHandler calls handleRobotStateSync from the agent's
 * worker thread after pulling the agent id out of msg.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.client.passive.AsrRequestTextMsgHandler;
import com.obvitec.aiem.sdk.client.passive.AudioRequestAppendMsgHandler;
import com.obvitec.aiem.sdk.client.passive.AudioRequestCommitMsgHandler;
import com.obvitec.aiem.sdk.client.passive.AudioRequestStartMsgHandler;
import com.obvitec.aiem.sdk.client.passive.FunctionCallMsgHandler;
import com.obvitec.aiem.sdk.client.passive.GreetRequestMsgHandler;
import com.obvitec.aiem.sdk.client.passive.HistoriesMsgHandler;
import com.obvitec.aiem.sdk.client.passive.StateRequestMetaMsgHandler;
import com.obvitec.aiem.sdk.client.passive.VideoH264RequestAppendMsgHandler;
import com.obvitec.aiem.sdk.client.passive.VideoImageRequestAppendMsgHandler;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class MsgHandler {

    /**
     * msg must be the whole state-sync event; its callbackType, state, keepalive and meta fields
     * are read downstream.
     */
    public static void handleRobotStateSync(AgentSdk agentSdk,
                                            LinkskyClient linkskyClient,
                                            String agentId,
                                            JSONObject msg) {
        RobotStateMsgHandler.handleRobotStateSync(agentSdk, linkskyClient, agentId, msg);
    }

    /**
     * robotCid comes before eventId here, as in the ASR, greet-signal, function-call and histories
     * methods. The two video methods take them the other way round.
     */
    public static void handleAudioRequestStart(AgentSdk agentSdk,
                                               LinkskyClient linkskyClient,
                                               String agentId,
                                               String robotCid,
                                               String eventId,
                                               JSONObject msg) {
        AudioRequestStartMsgHandler.handleAudioRequestStart(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
    }

    /**
     * Takes the audio bytes as a separate argument next to msg and gets no LinkskyClient, so the
     * caller must extract the payload before calling.
     */
    public static void handleAudioRequestAppend(AgentSdk agentSdk, String agentId, String eventId, byte[] audio, JSONObject msg) {
        AudioRequestAppendMsgHandler.handleAudioRequestAppend(agentSdk, agentId, eventId, audio, msg);
    }

    /**
     * A commit carries no robotCid; only agentId and eventId are passed on.
     */
    public static void handleAudioRequestCommit(AgentSdk agentSdk,
                                                LinkskyClient linkskyClient,
                                                String agentId,
                                                String eventId,
                                                JSONObject msg) {
        AudioRequestCommitMsgHandler.handleAudioRequestCommit(agentSdk, linkskyClient, agentId, eventId, msg);
    }

    /**
     * eventId precedes robotCid here, the reverse of most methods in this class. Both are Strings,
     * so a swapped call still compiles.
     */
    public static void handleVideoImageRequestAppend(AgentSdk agentSdk,
                                                     LinkskyClient linkskyClient,
                                                     String agentId,
                                                     String eventId,
                                                     String robotCid,
                                                     JSONObject msg) {
        VideoImageRequestAppendMsgHandler.handleVideoImageRequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
    }

    /**
     * Same argument order as the image method: eventId, then robotCid.
     */
    public static void handleVideoH264RequestAppend(AgentSdk agentSdk,
                                                    LinkskyClient linkskyClient,
                                                    String agentId,
                                                    String eventId,
                                                    String robotCid,
                                                    JSONObject msg) {
        VideoH264RequestAppendMsgHandler.handleVideoH264RequestAppend(agentSdk, linkskyClient, agentId, eventId, robotCid, msg);
    }

    /**
     * Forwards ASR text requests with robotCid before eventId.
     */
    public static void handleAsrRequestText(AgentSdk agentSdk,
                                            LinkskyClient linkskyClient,
                                            String agentId,
                                            String robotCid,
                                            String eventId,
                                            JSONObject msg) {
        AsrRequestTextMsgHandler.handleAsrRequestText(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
    }

    public static void handleTtsRequestText(AgentSdk agentSdk,
                                           LinkskyClient linkskyClient,
                                           String agentId,
                                           String robotCid,
                                           String eventId,
                                           JSONObject msg) {

    }

    /**
     * Takes neither LinkskyClient nor robotCid, only the agent and event ids with the message.
     */
    public static void handleStateRequestMeta(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        StateRequestMetaMsgHandler.handleStateRequestMeta(agentSdk, agentId, eventId, msg);
    }

    /**
     * Face and video greet requests share GreetRequestMsgHandler and the same four arguments; only
     * the signal variant also receives the client and robotCid.
     */
    public static void handleGreetRequestFace(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        GreetRequestMsgHandler.handleGreetRequestFace(agentSdk, agentId, eventId, msg);
    }

    public static void handleGreetRequestVideo(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        GreetRequestMsgHandler.handleGreetRequestVideo(agentSdk, agentId, eventId, msg);
    }

    public static void handleGreetRequestSignal(AgentSdk agentSdk,
                                                LinkskyClient linkskyClient,
                                                String agentId,
                                                String robotCid,
                                                String eventId,
                                                JSONObject msg) {
        // The signal variant gets the full argument set, with robotCid before eventId.
        GreetRequestMsgHandler.handleGreetRequestSignal(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
    }

    public static void handleFunctionCall(AgentSdk agentSdk,
                                          LinkskyClient linkskyClient,
                                          String agentId,
                                          String robotCid,
                                          String eventId,
                                          JSONObject msg) {
        // Function calls pass robotCid before eventId, like the ASR and histories methods.
        FunctionCallMsgHandler.handleFunctionCall(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
    }

    public static void handleHistoriesExpose(AgentSdk agentSdk,
                                             LinkskyClient linkskyClient,
                                             String agentId,
                                             String robotCid,
                                             String eventId,
                                             JSONObject msg) {
        // Histories requests use the same argument order as function calls.
        HistoriesMsgHandler.handleHistoriesExpose(agentSdk, linkskyClient, agentId, robotCid, eventId, msg);
    }

}
