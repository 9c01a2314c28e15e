/*
 * One AgentSdk is kept per appId in a static registry: create() builds it with a LinkskyClient and
 * two query helpers, and release() tears it down. Callers register passive callbacks keyed by
 * callback type, each type also reported to AgentSdkCallbackTypeMgr for this appId. Each agentId
 * is bound to a callback type and an AgentMeta, which getAgentCallbackType(), getRobotCallback()
 * and getAgentMeta() then look up. Active requests for task flows, pull streams, teleop and
 * external skills receive this instance's client and are stored in static managers by their id.
 * initialize() connects the client; release() stops it and clears this instance's maps, once.
 */
package com.obvitec.aiem.sdk;

import com.obvitec.aiem.sdk.active.PullStreamRequest;
import com.obvitec.aiem.sdk.active.PushListenCallback;
import com.obvitec.aiem.sdk.active.SkillQueryRequest;
import com.obvitec.aiem.sdk.active.StateQueryRequest;
import com.obvitec.aiem.sdk.active.TaskFlowRequest;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.extskill.ExtSkillRequest;
import com.obvitec.aiem.sdk.mgr.AgentSdkCallbackTypeMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkExtSkillMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkPullStreamMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkTaskFlowMgr;
import com.obvitec.aiem.sdk.mgr.AgentSdkTeleopMgr;
import com.obvitec.aiem.sdk.passive.Asr2LlmCallback;
import com.obvitec.aiem.sdk.passive.Asr2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AsrVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2LlmCallback;
import com.obvitec.aiem.sdk.passive.Audio2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2TtsCallback;
import com.obvitec.aiem.sdk.passive.AudioVideo2VlmCallback;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.obvitec.aiem.sdk.teleop.TeleopRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class AgentSdk {
  @Deprecated
  public static final String OBVITEC_APP_ID_HEADER = "OBVITEC_APP_ID";
  @Deprecated
  public static final String OBVITEC_AUTHORIZATION_HEADER = "OBVITEC_AUTHORIZATION";
  /**
   * Static and shared across the JVM: one entry per appId, filled by create() or offer() and
   * removed by release().
   */
  private static final Map<String, AgentSdk> appId2AgentSdk = new ConcurrentHashMap<>();
  /**
   * One callback per type; registering a second callback of the same type replaces the first.
   */
  private final Map<AgentCallbackType, PassiveCallback> type2Callback = new ConcurrentHashMap<>();
  /**
   * Per-agent routing: agentId to the callback type whose entry in type2Callback serves that
   * agent.
   */
  private final Map<String, AgentCallbackType> agentId2CallbackType = new ConcurrentHashMap<>();
  private final Map<String, AgentMeta> agentId2Meta = new ConcurrentHashMap<>();
  @Getter
  private final String url;
  @Getter
  private final String appId;
  @Getter
  private final String appKey;
  @Getter
  private final String appSecret;
  @Getter
  private AgentAuthCallback authCallback;
  @Getter
  private final SkillQueryRequest skillQueryRequest;
  @Getter
  private final StateQueryRequest stateQueryRequest;
  @Getter
  private final LinkskyClient linkskyClient;
  /**
   * Set once by release() and never reset, so a released instance stays released.
   */
  @Getter
  private final AtomicBoolean released = new AtomicBoolean(false);

  private AgentSdk(String url, String appId, String appKey, String appSecret) {
    this.url = url;
    this.appId = appId;
    this.appKey = appKey;
    this.appSecret = appSecret;
    this.linkskyClient = new LinkskyClient(this, appId, appKey, appSecret);
    this.skillQueryRequest = new SkillQueryRequest(this);
    this.stateQueryRequest = new StateQueryRequest(this);
  }

  /**
   * Double-checked lookup under the class lock, so concurrent calls for one appId end with one
   * instance. When an instance already exists for appId, url, appKey and appSecret are ignored and
   * the existing one is returned even if they differ.
   */
  public static AgentSdk create(String url, String appId, String appKey, String appSecret) {
    AgentSdk agentSdk = AgentSdk.get(appId);
    if (agentSdk == null) {
      synchronized (AgentSdk.class) {
        agentSdk = AgentSdk.get(appId);
        if (agentSdk == null) {
          agentSdk = new AgentSdk(url, appId, appKey, appSecret);
          AgentSdk.offer(agentSdk);
        }
      }
    }
    return agentSdk;
  }

  public static AgentSdk get(String appId) {
    return appId2AgentSdk.get(appId);
  }

  /**
   * Overwrites any instance stored under the same appId without releasing it.
   */
  public static void offer(AgentSdk agentSdk) {
    appId2AgentSdk.put(agentSdk.getAppId(), agentSdk);
  }

  /**
   * Returns a copy of the keys, so later registry changes do not alter the list.
   */
  public static List<String> listAppIds() {
    return new ArrayList<>(appId2AgentSdk.keySet());
  }

  /**
   * get the agent sdk version
   *
   * @return sdk version
   */
  public static String getSdkVersion() {
    return AgentSdkInfo.VERSION;
  }

  /**
   * get the agent sdk language
   *
   * @return sdk language
   */
  public static String getSdkLanguage() {
    return AgentSdkInfo.LANGUAGE;
  }

  /**
   * Only one auth callback is kept; a later call replaces it.
   */
  public void registerAuth(AgentAuthCallback authCallback) {
    this.authCallback = authCallback;
  }

  public void registerAudio2Llm(Audio2LlmCallback audio2LlmCallback) {
    // Records the type against this appId in the shared type manager before storing the callback
    // locally.
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), audio2LlmCallback.getCallbackType());
    this.type2Callback.put(audio2LlmCallback.getCallbackType(), audio2LlmCallback);
  }

  public void registerAudio2Tts(Audio2TtsCallback audio2TtsCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), audio2TtsCallback.getCallbackType());
    this.type2Callback.put(audio2TtsCallback.getCallbackType(), audio2TtsCallback);
  }

  public void registerAsr2Llm(Asr2LlmCallback asr2LlmCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), asr2LlmCallback.getCallbackType());
    this.type2Callback.put(asr2LlmCallback.getCallbackType(), asr2LlmCallback);
  }

  public void registerAsr2Tts(Asr2TtsCallback asr2TtsCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), asr2TtsCallback.getCallbackType());
    this.type2Callback.put(asr2TtsCallback.getCallbackType(), asr2TtsCallback);
  }

  public void registerAsrVideo2Tts(AsrVideo2TtsCallback asrVideo2TtsCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), asrVideo2TtsCallback.getCallbackType());
    this.type2Callback.put(asrVideo2TtsCallback.getCallbackType(), asrVideo2TtsCallback);
  }

  public void registerAsrVideo2Vlm(AsrVideo2VlmCallback asrVideo2VlmCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), asrVideo2VlmCallback.getCallbackType());
    this.type2Callback.put(asrVideo2VlmCallback.getCallbackType(), asrVideo2VlmCallback);
  }

  public void registerAudioVideo2Tts(AudioVideo2TtsCallback audioVideo2TtsCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), audioVideo2TtsCallback.getCallbackType());
    this.type2Callback.put(audioVideo2TtsCallback.getCallbackType(), audioVideo2TtsCallback);
  }

  public void registerAudioVideo2Vlm(AudioVideo2VlmCallback audioVideo2VlmCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), audioVideo2VlmCallback.getCallbackType());
    this.type2Callback.put(audioVideo2VlmCallback.getCallbackType(), audioVideo2VlmCallback);
  }

  public void registerPushListen(PushListenCallback pushListenCallback) {
    AgentSdkCallbackTypeMgr.offer(this.getAppId(), pushListenCallback.getCallbackType());
    this.type2Callback.put(pushListenCallback.getCallbackType(), pushListenCallback);
  }

  /**
   * Null when no callback of that type was registered, or after release().
   */
  public PassiveCallback getRobotCallback(AgentCallbackType callbackType) {
    return this.type2Callback.get(callbackType);
  }

  /**
   * A second bind for the same agentId replaces its earlier type.
   */
  public void bindAgentCallbackType(String agentId, AgentCallbackType callbackType) {
    this.agentId2CallbackType.put(agentId, callbackType);
    log.info("AgentSdk bindAgentCallbackType => agentId {}, callbackType {}", agentId, callbackType.getCallbackType());
  }

  public void unbindAgentCallbackType(String agentId) {
    AgentCallbackType callbackType = this.agentId2CallbackType.remove(agentId);
    // Logs only when a binding was actually removed; unbinding an unknown agentId is silent.
    if (callbackType != null) {
      log.info("AgentSdk unbindAgentCallbackType => agentId {}, callbackType {}", agentId, callbackType.getCallbackType());
    }
  }

  public AgentCallbackType getAgentCallbackType(String agentId) {
    return this.agentId2CallbackType.get(agentId);
  }

  public void bindAgentMeta(String agentId, AgentMeta agentMeta) {
    this.agentId2Meta.put(agentId, agentMeta);
    log.info("AgentSdk bindAgentMeta => agentId {}, agentMeta {}", agentId, agentMeta);
  }

  public void unbindAgentMeta(String agentId) {
    AgentMeta agentMeta = this.agentId2Meta.remove(agentId);
    if (agentMeta != null) {
      log.info("AgentSdk unbindAgentMeta => agentId {}, agentMeta {}", agentId, agentMeta);
    }
  }

  public AgentMeta getAgentMeta(String agentId) {
    return this.agentId2Meta.get(agentId);
  }

  public void initialize() {
    this.linkskyClient.connect();
  }

  /**
   * 释放资源，释放后所有注册的回调将不可用！
   */
  public void release() {
    // Acts once per instance, so a second call does nothing. Marked released before the client
    // stops, so work that checks the flag sees it set during shutdown.
    if (this.released.compareAndSet(false, true)) {
      this.linkskyClient.stop();
      // Once removed, a later create() for the same appId builds a fresh instance. An instance
      // that offer() put in this one's place keeps its entry and the appId's callback types.
      if (appId2AgentSdk.remove(this.appId, this)) {
        AgentSdkCallbackTypeMgr.remove(this.appId);
      }
      // After these clears, getRobotCallback, getAgentCallbackType and getAgentMeta return null
      // for every key.
      this.type2Callback.clear();
      this.agentId2CallbackType.clear();
      this.agentId2Meta.clear();
    }
  }

  public void registerTaskFlow(TaskFlowRequest taskFlowRequest) {
    // The request is given this instance's client before being stored in the static manager under
    // its flow id; release() does not remove it, unregisterTaskFlow(flowId) does.
    taskFlowRequest.setLinkskyClient(this.linkskyClient);
    AgentSdkTaskFlowMgr.offerRequest(taskFlowRequest.getFlowId(), taskFlowRequest);
  }

  public void unregisterTaskFlow(String flowId) {
    AgentSdkTaskFlowMgr.removeRequest(flowId);
  }

  public void registerPullStream(PullStreamRequest pullStreamRequest) {
    // Same pattern as task flows: the client is attached, then the request is stored under its
    // pull id until unregisterPullStream.
    pullStreamRequest.setLinkskyClient(this.linkskyClient);
    AgentSdkPullStreamMgr.offerRequest(pullStreamRequest.getPullId(), pullStreamRequest);
  }

  public void unregisterPullStream(String pullId) {
    AgentSdkPullStreamMgr.removeRequest(pullId);
  }

  public void registerTeleop(TeleopRequest teleopRequest) {
    // Stored under its teleop id with this instance's client; release() leaves it in place.
    teleopRequest.setLinkskyClient(this.linkskyClient);
    AgentSdkTeleopMgr.offerRequest(teleopRequest.getTeleopId(), teleopRequest);
  }

  public void unregisterTeleop(String teleopId) {
    AgentSdkTeleopMgr.removeRequest(teleopId);
  }

  public void registerExtSkill(ExtSkillRequest extSkillRequest) {
    // Stored under its request id with this instance's client; release() leaves it in place.
    extSkillRequest.setLinkskyClient(this.linkskyClient);
    AgentSdkExtSkillMgr.offerRequest(extSkillRequest.getRequestId(), extSkillRequest);
  }

  public void unregisterExtSkill(String requestId) {
    AgentSdkExtSkillMgr.removeRequest(requestId);
  }
}
