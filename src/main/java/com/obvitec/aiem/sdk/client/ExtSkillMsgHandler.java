/*
 * Delivers gateway replies about external-skill requests to the callbacks registered on the
 * matching request. Every method looks up the request in AgentSdkExtSkillMgr by requestId. When
 * the request or the callback it needs is missing, the method only logs an error. Query results
 * use the query callback; invoke acks, state reports and invoke results all use the invoke
 * callback. The success flag becomes result code 0 or -1, and success is assumed when the flag is
 * absent.
 */
package com.obvitec.aiem.sdk.client;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.mgr.AgentSdkExtSkillMgr;
import com.alibaba.fastjson2.JSONObject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class ExtSkillMsgHandler {

    /**
     * Example: a message with success false, errorMsg set to x and a non-empty output yields code
     * -1, errorMsg x and a null output, because output is only wrapped when success holds.
     */
    public static void handleExtSkillQueryResult(AgentSdk agentSdk, String agentId, String requestId, String eventId, JSONObject msg) {
        var extSkillRequest = AgentSdkExtSkillMgr.getRequest(requestId);
        if (extSkillRequest != null) {
            var queryCallback = extSkillRequest.getQueryCallback();
            if (queryCallback != null) {
                // A missing success key counts as true, so a reply carrying only an output object
                // is reported with code 0.
                var success = msg.getBooleanValue("success", true);
                var errorMsg = msg.getString("errorMsg");
                AgentParam output = null;
                if (success) {
                    var outputObj = msg.getJSONObject("output");
                    // An empty output object is treated like no output, so the callback receives
                    // null rather than an empty AgentParam.
                    if (outputObj != null && !outputObj.isEmpty()) {
                        output = new AgentParam(outputObj);
                    }
                }
                // The request id handed to the callback is read again from msg; when called from
                // EventDispatcher it equals the lookup key.
                queryCallback.onQueryResult(agentId, msg.getString("requestId"), eventId, success ? 0 : -1, errorMsg, output);
            } else {
                log.error("handleExtSkillQueryResult => agentId: {}, requestId: {}, eventId: {}, queryCallback not found", agentId, requestId, eventId);
            }
        } else {
            log.error("handleExtSkillQueryResult => agentId: {}, requestId: {}, eventId: {}, extSkillRequest not found", agentId, requestId, eventId);
        }
    }

    public static void handleExtSkillInvokeAck(AgentSdk agentSdk, String agentId, String requestId, String eventId, JSONObject msg) {
        var extSkillRequest = AgentSdkExtSkillMgr.getRequest(requestId);
        if (extSkillRequest != null) {
            var invokeCallback = extSkillRequest.getInvokeCallback();
            if (invokeCallback != null) {
                // An ack carries no output, only the code and errorMsg; errorMsg is passed through
                // even when success is true.
                var success = msg.getBooleanValue("success", true);
                var errorMsg = msg.getString("errorMsg");
                invokeCallback.onInvokeAck(agentId, msg.getString("requestId"), eventId, success ? 0 : -1, errorMsg);
            } else {
                log.error("handleExtSkillInvokeAck => agentId: {}, teleopId: {}, eventId: {}, invokeCallback not found", agentId, requestId, eventId);
            }
        } else {
            log.error("handleExtSkillInvokeAck => agentId: {}, teleopId: {}, eventId: {}, extSkillRequest not found", agentId, requestId, eventId);
        }
    }

    public static void handleExtSkillReportState(AgentSdk agentSdk, String agentId, String requestId, String eventId, JSONObject msg) {
        var extSkillRequest = AgentSdkExtSkillMgr.getRequest(requestId);
        if (extSkillRequest != null) {
            var invokeCallback = extSkillRequest.getInvokeCallback();
            if (invokeCallback != null) {
                // Each state report refreshes the request's timestamp before invoking the
                // callback; no other handler in this class calls updateTs.
                extSkillRequest.updateTs();
                invokeCallback.onState(agentId, msg.getString("requestId"), eventId, msg.getString("stateName"), msg.getString("stateValue"));
            } else {
                log.error("handleExtSkillReportState => agentId: {}, requestId: {}, eventId: {}, invokeCallback not found", agentId, requestId, eventId);
            }
        } else {
            log.error("handleExtSkillReportState => agentId: {}, requestId: {}, eventId: {}, extSkillRequest not found", agentId, requestId, eventId);
        }
    }

    public static void handleExtSkillInvokeResult(AgentSdk agentSdk, String agentId, String requestId, String eventId, JSONObject msg) {
        var extSkillRequest = AgentSdkExtSkillMgr.getRequest(requestId);
        if (extSkillRequest != null) {
            var invokeCallback = extSkillRequest.getInvokeCallback();
            if (invokeCallback != null) {
                // Follows the same success and output rules as handleExtSkillQueryResult, but the
                // final result is delivered to the invoke callback.
                var success = msg.getBooleanValue("success", true);
                var errorMsg = msg.getString("errorMsg");
                AgentParam output = null;
                if (success) {
                    var outputObj = msg.getJSONObject("output");
                    if (outputObj != null && !outputObj.isEmpty()) {
                        output = new AgentParam(outputObj);
                    }
                }
                invokeCallback.onInvokeResult(agentId, msg.getString("requestId"), eventId, success ? 0 : -1, errorMsg, output);
            } else {
                log.error("handleExtSkillInvokeResult => agentId: {}, teleopId: {}, eventId: {}, invokeCallback not found", agentId, requestId, eventId);
            }
        } else {
            log.error("handleExtSkillInvokeResult => agentId: {}, teleopId: {}, eventId: {}, extSkillRequest not found", agentId, requestId, eventId);
        }
    }
}
