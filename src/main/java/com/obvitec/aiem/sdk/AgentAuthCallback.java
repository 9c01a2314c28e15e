package com.obvitec.aiem.sdk;

/**
 * Held by AgentSdk.registerAuth; registering again replaces the earlier callback.
 */
public interface AgentAuthCallback {
  /**
   * on agent auth state changed
   *
   * @param agentId   agentId
   * @param authState authState
   * @param realm     realm
   */
  void onAuthState(String agentId, int authState, String realm);
}
