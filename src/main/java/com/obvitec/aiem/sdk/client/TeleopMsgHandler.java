/*
 * Delivers teleoperation acknowledgements to the callbacks registered on the matching pending
 * request. Each of the three handlers looks up the TeleopRequest by teleopId in AgentSdkTeleopMgr
 * and picks its enter, keepalive or exit callback. It then turns the message's "success" flag into
 * a numeric status and passes that on with any "errorMsg". If no request or callback is found, the
 * ack is logged as an error and dropped, and nothing is thrown back to the caller.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.mgr.AgentSdkTeleopMgr;
import com.obvitec.aiem.sdk.teleop.TeleopEnterCallback;
import com.obvitec.aiem.sdk.teleop.TeleopExitCallback;
import com.obvitec.aiem.sdk.teleop.TeleopKeepaliveCallback;
import com.obvitec.aiem.sdk.teleop.TeleopRequest;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class TeleopMsgHandler {
    
    /**
     * The request must already be registered in AgentSdkTeleopMgr under this teleopId, and must
     * carry an enter callback, before the ack arrives; otherwise the ack only produces an error
     * log.
     */
    public static void handleTeleopEnterAck(AgentSdk agentSdk, String agentId, String teleopId, String eventId, JSONObject msg) {
        final TeleopRequest teleopRequest = AgentSdkTeleopMgr.getRequest(teleopId);
        if (teleopRequest != null) {
            final TeleopEnterCallback teleopCallback = teleopRequest.getEnterCallback();
            
            if (teleopCallback != null) {
                // A missing "success" field counts as success, so {} gives status 0 and
                // {"success": false} gives -1. errorMsg is null when the field is absent.
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                teleopCallback.onEnterAck(teleopId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleTeleopEnterAck => agentId: {}, teleopId: {}, eventId: {}, teleopCallback not found", agentId, teleopId, eventId);
            }
            
        } else {
            log.error("handleTeleopEnterAck => agentId: {}, teleopId: {}, eventId: {}, teleopRequest not found", agentId, teleopId, eventId);
        }
    }
    
    /**
     * Uses the same lookup and status mapping as the enter ack, but reads the request's keepalive
     * callback, so an enter callback alone does not receive these acks.
     */
    public static void handleTeleopKeepaliveAck(AgentSdk agentSdk, String agentId, String teleopId, String eventId, JSONObject msg) {
        final TeleopRequest teleopRequest = AgentSdkTeleopMgr.getRequest(teleopId);
        if (teleopRequest != null) {
            final TeleopKeepaliveCallback teleopCallback = teleopRequest.getKeepaliveCallback();
            
            if (teleopCallback != null) {
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                teleopCallback.onKeepaliveAck(teleopId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleTeleopKeepaliveAck => agentId: {}, teleopId: {}, eventId: {}, teleopCallback not found", agentId, teleopId, eventId);
            }
            
        } else {
            log.error("handleTeleopKeepaliveAck => agentId: {}, teleopId: {}, eventId: {}, teleopRequest not found", agentId, teleopId, eventId);
        }
    }
    
    /**
     * Uses the same lookup and status mapping, but reads the request's exit callback. This handler
     * does not remove the request from AgentSdkTeleopMgr.
     */
    public static void handleTeleopExitAck(AgentSdk agentSdk, String agentId, String teleopId, String eventId, JSONObject msg) {
        final TeleopRequest teleopRequest = AgentSdkTeleopMgr.getRequest(teleopId);
        if (teleopRequest != null) {
            final TeleopExitCallback teleopCallback = teleopRequest.getExitCallback();
            
            if (teleopCallback != null) {
                boolean success = msg.getBooleanValue("success", true);
                String errorMsg = msg.getString("errorMsg");
                teleopCallback.onExitAck(teleopId, eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleTeleopExitAck => agentId: {}, teleopId: {}, eventId: {}, teleopCallback not found", agentId, teleopId, eventId);
            }
            
        } else {
            log.error("handleTeleopExitAck => agentId: {}, teleopId: {}, eventId: {}, teleopRequest not found", agentId, teleopId, eventId);
        }
    }
    
}
