/*
 * Forwards a named state value from an incoming JSON message to the agent's registered callback.
 * It first resolves agentId to a callback type and that type to a PassiveCallback; a null at
 * either lookup logs and returns.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class StateRequestMetaMsgHandler {

  /**
   * 处理请求状态通用接口.
   *
   * @param agentSdk agent Sdk
   * @param agentId agentId
   */
  public static void handleStateRequestMeta(
      AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
    AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
    if (agentCallbackType == null) {
      log.error(
          "from agentGw handleStateRequestMeta => {}, {}, [agentCallbackType is null]",
          agentId,
          eventId);
      return;
    }

    PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
    if (robotCallback == null) {
      log.error(
          "from agentGw handleStateRequestMeta => {}, {}, [robotCallback is null]", agentId, eventId);
      return;
    }

    // Both fields are read as strings, then logged and forwarded exactly as read, with no further
    // checks.
    String stateName = msg.getString("stateName");
    String stateValue = msg.getString("stateValue");
    log.info(
        "from agentGw handleStateRequestMeta => {}, {}, {}, {}, {}",
        agentId,
        eventId,
        robotCallback.getCallbackType(),
        stateName,
        stateValue);
    // No switch is needed here because onState is called on the PassiveCallback type itself, so
    // any registered callback type receives it.
    robotCallback.onState(agentId, eventId, stateName, stateValue);
  }
}
