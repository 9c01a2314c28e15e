/*
 * Passes the conversation history entries in an incoming JSON message to the agent's registered
 * callback. The "histories" array is first parsed into HistoryInfo objects. The agent id then
 * picks a callback type through AgentSdk, and that type yields the registered PassiveCallback. The
 * callback's own reported type chooses which typed onHistories method gets agentId, eventId and
 * the list. Any failed step logs an error and stops without calling a callback.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.HistoryInfo;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.passive.Asr2LlmCallback;
import com.obvitec.aiem.sdk.passive.Asr2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2LlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class HistoriesMsgHandler {

  /**
   * 处理历史对话内容披露.
   *
   * @param agentSdk agent Sdk
   * @param agentId agentId
   */
  public static void handleHistoriesExpose(
      AgentSdk agentSdk,
      LinkskyClient linkskyClient,
      String agentId,
      String robotCid,
      String eventId,
      JSONObject msg) {
    // 待返回的消息
    JSONObject startedMsg = new JSONObject();
    // startedMsg holds the event id and the robot cid, the latter under both "robotCid" and "cid".
    // In this method it is only filled in, and it gains an "errorMsg" entry when no callback is
    // registered.
    startedMsg.put("eventId", eventId);
    startedMsg.put("robotCid", robotCid);
    startedMsg.put("cid", robotCid);

    // histories
    List<HistoryInfo> histories;
    try {
      // Any exception from converting the array to HistoryInfo is caught, logged with agentId,
      // eventId and the stack trace, and ends the method, so no callback is called after a parse
      // failure.
      histories = msg.getList("histories", HistoryInfo.class);
    } catch (Exception e) {
      log.error(
          "from agentGw handleHistoriesExpose => {}, {}, [parse histories fail] {}",
          agentId,
          eventId,
          e.getMessage(),
          e);
      return;
    }

    // Two lookups run in sequence: agentId to callback type, then callback type to callback
    // object. A null at either stage logs and returns.
    AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
    if (agentCallbackType == null) {
      log.error("from agentGw handleHistoriesExpose => {}, {}, []", agentId, eventId);
      return;
    }

    PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
    if (robotCallback == null) {
      log.error(
          "from agentGw handleHistoriesExpose => {}, {}, [robotCallback is null]", agentId, eventId);
      // 响应: Response
      startedMsg.put("errorMsg", "未向AgentSdk注册Audio*2*Callback");
      return;
    }

    // The switch uses the type the callback reports about itself, not agentCallbackType from the
    // lookup above. Each case casts robotCallback to the interface of that type, so a callback
    // whose reported type does not match its class throws ClassCastException at the cast.
    AgentCallbackType callbackType = robotCallback.getCallbackType();
    switch (callbackType) {
      // Every case does the same two things: it logs which callback is being called, then passes
      // agentId, eventId and the histories list on unchanged.
      case AUDIO_2_LLM:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [Audio2LlmCallback onHistories]",
              agentId,
              eventId);
          ((Audio2LlmCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case AUDIO_2_TTS:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [Audio2TtsCallback onHistories]",
              agentId,
              eventId);
          ((Audio2TtsCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case AUDIO_VIDEO_2_TTS:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [AudioVideo2TtsCallback onHistories]",
              agentId,
              eventId);
          ((AudioVideo2TtsCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case AUDIO_VIDEO_2_VLM:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [AudioVideo2VlmCallback onHistories]",
              agentId,
              eventId);
          ((AudioVideo2VlmCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case ASR_VIDEO_2_TTS:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [AsrVideo2TtsCallback onHistories]",
              agentId,
              eventId);
          ((AsrVideo2TtsCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case ASR_VIDEO_2_VLM:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [AsrVideo2VlmCallback onHistories]",
              agentId,
              eventId);
          ((AsrVideo2VlmCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case ASR_2_LLM:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [Asr2LlmCallback onHistories]",
              agentId,
              eventId);
          ((Asr2LlmCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      case ASR_2_TTS:
        {
          log.info(
              "from agentGw handleHistoriesExpose => {}, {}, [Asr2TtsCallback onHistories]",
              agentId,
              eventId);
          ((Asr2TtsCallback) robotCallback).onHistories(agentId, eventId, histories);
        }
        break;
      // Callback types not listed above, if any, are only logged as errors. The histories are
      // dropped and no callback runs.
      default:
        {
          log.error(
              "from agentGw handleHistoriesExpose => {}, {}, [unexpected callbackType {}]",
              agentId,
              eventId,
              callbackType);
        }
        break;
    }
  }
}
