/*
 * Delivers one appended chunk of base64-encoded H264 video from an incoming JSON message to the
 * agent's registered video-capable callback. The agentId resolves to a callback type and then to a
 * PassiveCallback. The optional "param" object becomes an AgentParam, and the video text is
 * decoded to raw bytes. A response object is looked up by eventId in AgentSdkResponseMgr, or
 * created and stored there. It goes to the typed onRequest method with the bytes and the input
 * type code 4.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.mgr.AgentSdkResponseMgr;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsResponse;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsResponse;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmResponse;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

/**
 * Holds a single static handler. It takes eventId before robotCid, the reverse of the order in
 * handleHistoriesExpose.
 */
@Slf4j
public final class VideoH264RequestAppendMsgHandler {

  /**
   * 处理追加H264视频请求.
   *
   * @param agentSdk agent Sdk
   * @param agentId agentId
   */
  public static void handleVideoH264RequestAppend(
      AgentSdk agentSdk,
      LinkskyClient linkskyClient,
      String agentId,
      String eventId,
      String robotCid,
      JSONObject msg) {
    // A failed lookup logs with agentId and eventId and returns before the message body is read,
    // so nothing is decoded or created.
    AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
    if (agentCallbackType == null) {
      log.error(
          "from agentGw handleVideoH264RequestAppend => {}, {}, [agentCallbackType is null]",
          agentId,
          eventId);
      return;
    }

    PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
    if (robotCallback == null) {
      log.error(
          "from agentGw handleVideoH264RequestAppend => {}, {}, [robotCallback is null]",
          agentId,
          eventId);
      return;
    }

    // 外部参数: AgentParam
    AgentParam agentParam;
    // Without a "param" object the handler falls back to AgentParam.create() rather than leaving
    // agentParam unset.
    JSONObject param = msg.getJSONObject("param");
    if (param != null) {
      agentParam = new AgentParam(param);
    } else {
      agentParam = AgentParam.create();
    }

    // 请求参数: videoH264ArrayBuffer
    String videoH264Base64 = msg.getString("videoH264");
    // Nothing here catches decode errors. Text that is not valid base64 makes the decoder throw
    // IllegalArgumentException, and a missing "videoH264" field makes it throw
    // NullPointerException. Either one leaves the method before any response is looked up or
    // callback runs.
    byte[] videoH264 = Base64.getDecoder().decode(videoH264Base64);

    // 请求输入类型: 4 表示 H264 视频
    AgentCallbackType callbackType = robotCallback.getCallbackType();
    // Only the four types that combine audio or ASR with video are handled. Each case pairs its
    // callback interface with the response class of the matching name.
    switch (callbackType) {
      // The object stored under eventId is cast to this case's response class. If an entry of
      // another response type is already stored under the same eventId, the cast throws
      // ClassCastException.
      case AUDIO_VIDEO_2_TTS:
        {
          // 响应: Response
          AudioVideo2TtsResponse audioVideo2TtsResponse =
              (AudioVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
          if (audioVideo2TtsResponse == null) {
            // When nothing is stored yet, a new response is bound to linkskyClient, agentId and
            // robotCid. It is offered to the manager under eventId, the same key the get above
            // uses.
            audioVideo2TtsResponse = new AudioVideo2TtsResponse(linkskyClient, agentId, robotCid);
            AgentSdkResponseMgr.offer(eventId, audioVideo2TtsResponse);
          }

          log.info(
              "from agentGw handleVideoH264RequestAppend => {}, {}, [AudioVideo2TtsCallback onRequest]",
              agentId,
              eventId);
          ((AudioVideo2TtsCallback) robotCallback)
              .onRequest(
                  agentId,
                  eventId,
                  4,
                  videoH264,
                  agentParam,
                  audioVideo2TtsResponse);
        }
        break;
      case AUDIO_VIDEO_2_VLM:
        {
          // 响应: Response
          AudioVideo2VlmResponse audioVideo2VlmResponse =
              (AudioVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
          if (audioVideo2VlmResponse == null) {
            audioVideo2VlmResponse = new AudioVideo2VlmResponse(linkskyClient, agentId, robotCid);
            AgentSdkResponseMgr.offer(eventId, audioVideo2VlmResponse);
          }

          log.info(
              "from agentGw handleVideoH264RequestAppend => {}, {}, [AudioVideo2VlmCallback onRequest]",
              agentId,
              eventId);
          ((AudioVideo2VlmCallback) robotCallback)
              .onRequest(
                  agentId,
                  eventId,
                  4,
                  videoH264,
                  agentParam,
                  audioVideo2VlmResponse);
        }
        break;
      case ASR_VIDEO_2_TTS:
        {
          // 响应: Response
          AsrVideo2TtsResponse asrVideo2TtsResponse =
              (AsrVideo2TtsResponse) AgentSdkResponseMgr.get(eventId);
          if (asrVideo2TtsResponse == null) {
            asrVideo2TtsResponse = new AsrVideo2TtsResponse(linkskyClient, agentId, robotCid);
            AgentSdkResponseMgr.offer(eventId, asrVideo2TtsResponse);
          }

          // The ASR variants' onRequest takes one more argument ahead of the payload than the
          // Audio variants, and this handler always passes null there.
          log.info(
              "from agentGw handleVideoH264RequestAppend => {}, {}, [AsrVideo2TtsCallback onRequest]",
              agentId,
              eventId);
          ((AsrVideo2TtsCallback) robotCallback)
              .onRequest(
                  agentId,
                  eventId,
                  4,
                  null,
                  videoH264,
                  agentParam,
                  asrVideo2TtsResponse);
        }
        break;
      case ASR_VIDEO_2_VLM:
        {
          // 响应: Response
          AsrVideo2VlmResponse asrVideo2VlmResponse =
              (AsrVideo2VlmResponse) AgentSdkResponseMgr.get(eventId);
          if (asrVideo2VlmResponse == null) {
            asrVideo2VlmResponse = new AsrVideo2VlmResponse(linkskyClient, agentId, robotCid);
            AgentSdkResponseMgr.offer(eventId, asrVideo2VlmResponse);
          }

          log.info(
              "from agentGw handleVideoH264RequestAppend => {}, {}, [AsrVideo2VlmCallback onRequest]",
              agentId,
              eventId);
          ((AsrVideo2VlmCallback) robotCallback)
              .onRequest(
                  agentId,
                  eventId,
                  4,
                  null,
                  videoH264,
                  agentParam,
                  asrVideo2VlmResponse);
        }
        break;
      // Other callback types, such as AUDIO_2_LLM or ASR_2_TTS, only get an error log. The decoded
      // bytes are dropped and no response is created or stored.
      default:
        {
          log.error(
              "from agentGw handleVideoH264RequestAppend => {}, {}, [unexpected callbackType {}]",
              agentId,
              eventId,
              callbackType);
        }
        break;
    }
  }
}
