/*
 * Delivers greeting triggers from the gateway to the agent's passive callback: a greet signal,
 * face information and a video frame. Each method first resolves the callback type and the
 * callback from AgentSdk, and logs and returns if either is missing. It then builds an AgentParam
 * and calls the matching callback method. Only the signal path creates a GreetResponse bound to
 * linkskyClient, so only onGreetSignal receives a way to reply; the face and video paths take no
 * client.
 */
package com.obvitec.aiem.sdk.client.passive;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.passive.GreetResponse;
import com.obvitec.aiem.sdk.passive.PassiveCallback;
import com.alibaba.fastjson2.JSONObject;

import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

/**
 * GreetRequest消息类
 */
@Slf4j
public final class GreetRequestMsgHandler {

    public static void handleGreetRequestSignal(AgentSdk agentSdk, LinkskyClient linkskyClient, String agentId, String robotCid, String eventId, JSONObject msg) {
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleAsrRequestText => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        final PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleAsrRequestText => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        // 构造greetParam
        AgentParam greetParam = null;
        // msg must not be null, since isEmpty is called on it. Here the whole message becomes the
        // parameter, while handleGreetRequestVideo reads the nested "param" object.
        if (!msg.isEmpty()) {
            greetParam = new AgentParam(msg);
        } else {
            greetParam = new AgentParam();
        }

        log.info("from agentGw handleGreetRequestSignal => {}, {}, {}, {}", agentId, eventId, robotCallback.getCallbackType(), greetParam);
        // A fresh GreetResponse is created on every call and is not stored in AgentSdkResponseMgr,
        // so it is not shared with other handlers for the same eventId.
        GreetResponse greetResponse = new GreetResponse(linkskyClient, agentId, robotCid);
        robotCallback.onGreetSignal(agentId, eventId, greetParam, greetResponse);
    }

    public static void handleGreetRequestFace(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleGreetRequestFace => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        final PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleGreetRequestFace => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        // 构造greetParam
        AgentParam greetParam = null;
        // As in the signal path, the whole non-empty message is used as the parameter; an empty
        // one yields an empty AgentParam.
        if (!msg.isEmpty()) {
            greetParam = new AgentParam(msg);
        } else {
            greetParam = new AgentParam();
        }

        log.info("from agentGw handleGreetRequestFace => {}, {}, {}, {}", agentId, eventId, robotCallback.getCallbackType(), greetParam);
        robotCallback.onFaceInfo(agentId, eventId, greetParam);
    }

    public static void handleGreetRequestVideo(AgentSdk agentSdk, String agentId, String eventId, JSONObject msg) {
        AgentCallbackType agentCallbackType = agentSdk.getAgentCallbackType(agentId);
        if (agentCallbackType == null) {
            log.error("from agentGw handleGreetRequestVideo => {}, {}, [agentCallbackType is null]", agentId, eventId);
            return;
        }

        final PassiveCallback robotCallback = agentSdk.getRobotCallback(agentCallbackType);
        if (robotCallback == null) {
            log.error("from agentGw handleGreetRequestVideo => {}, {}, [robotCallback is null]", agentId, eventId);
            return;
        }

        // 构造greetParam
        AgentParam greetParam = null;
        JSONObject param = msg.getJSONObject("param");
        // A missing "param" object gives an empty AgentParam rather than null.
        if (param != null) {
            greetParam = new AgentParam(param);
        } else {
            greetParam = new AgentParam();
        }

        int flag = 2;

        byte[] buf = null;
        // These defaults (false, -1) are what the callback receives when the frame is a still
        // image.
        boolean isKeyFrame = false;
        long localTs = -1L;
        String imageBase64 = msg.getString("videoImage");
        // A null or empty videoImage selects the H.264 path, which reads videoH264, isKeyFrame and
        // localTs; otherwise only the image bytes are decoded.
        if (imageBase64 == null || imageBase64.isEmpty()) {
            String videoH264Base64 = msg.getString("videoH264");
            // The basic decoder throws IllegalArgumentException on characters outside the Base64
            // alphabet and NullPointerException when videoH264 is absent.
            buf = Base64.getDecoder().decode(videoH264Base64);
            // getBoolean and getLong return boxed values, and assigning them to primitives throws
            // NullPointerException when the key is missing, so H.264 messages must carry both
            // fields.
            isKeyFrame = msg.getBoolean("isKeyFrame");
            localTs = msg.getLong("localTs");
        } else {
            buf = Base64.getDecoder().decode(imageBase64);
        }

        log.info("from agentGw handleGreetRequestVideo => {}, {}, {}, {}", agentId, eventId, robotCallback.getCallbackType(), greetParam);
        robotCallback.onVideoFrame(agentId, eventId, flag, buf, isKeyFrame, localTs, greetParam);
    }

}
