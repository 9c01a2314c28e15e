/*
 * Builds and sends the pull start, keepalive and end messages for one audio/video pull, identified
 * by pullId, over a LinkskyClient. Each request method raises the timeout to at least 50 ms,
 * stores it on the callback and keeps the callback in a field. It then serialises a JSON message
 * tagged with the ACTIVE policy and sends it. If the connection is closed, it calls the callback
 * at once with result 1000 instead. The client must be set through the setter before any request
 * method runs.
 */
package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.alibaba.fastjson2.JSONObject;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * <p>
 * 拉流请求类，用于启动、保持和结束音视频流拉流操作
 * </p>
 *
 */
@Slf4j
public class PullStreamRequest extends ActiveRequest {
    @Getter
    private final String agentId;
    @Getter
    private final String pullId;

    /**
     * 数据有效时长
     */
    @Getter
    private final int duration;

    /**
     * 数据帧率
     */
    @Getter
    private final int frameRate;

    /**
     * Must be assigned before startRequest, keepaliveRequest or endRequest, because each of them
     * calls isClosed() on it without a null check.
     */
    @Getter
    @Setter
    private LinkskyClient linkskyClient;

    /**
     * Each of these three slots holds only the most recent callback passed to its request method;
     * a later call replaces the earlier one.
     */
    @Getter
    private PullStreamStartCallback startCallback;
    @Getter
    private PullStreamKeepaliveCallback keepaliveCallback;
    @Getter
    private PullStreamEndCallback endCallback;

    public PullStreamRequest(AgentSdk agentSdk, String agentId, String pullId, int duration, int frameRate) {
        super(agentSdk);
        this.agentId = agentId;
        this.pullId = pullId;
        this.duration = duration;
        this.frameRate = frameRate;
    }

    /**
     * 启动音视频流拉流请求
     *
     * @param startCallback 拉流启动回调
     * @param timeout       请求超时时间（毫秒）
     */
    public void startRequest(PullStreamStartCallback startCallback, long timeout) {
        // Timeouts below 50 ms are raised to 50, so for example 10 becomes 50 and 200 stays 200;
        // the value is only stored on the callback here.
        if (timeout < 50) {
            timeout = 50;
        }
        startCallback.setTimeout(timeout);
        this.startCallback = startCallback;

        JSONObject pullStartReq = new JSONObject();
        pullStartReq.put("type", AgentEventType.AGENTSDK_PULL_START_REQUEST.getEventType());
        pullStartReq.put("agentId", agentId);
        pullStartReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        // The pullId doubles as the eventId, so the start, keepalive and end messages of one pull
        // all carry the same eventId.
        pullStartReq.put("eventId", pullId); // 用pullId作为eventId
        pullStartReq.put("duration", duration);
        pullStartReq.put("frameRate", frameRate);
        String pullStartReqStr = pullStartReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            // The same JSON string is passed as both the third and fourth argument, with pullId as
            // the key after agentId.
            linkskyClient.sendText(agentId, pullId, pullStartReqStr, pullStartReqStr);
        } else {
            log.error("PullStreamRequest startRequest => linkskyClient is closed, pullId {}", pullId);
            // Result 1000 marks a closed connection; the callback runs synchronously on the
            // caller's thread and nothing is sent.
            startCallback.onStartRequestAck(pullId, 1000, "Agentsdk connection is closed");
        }
        // The timestamp is refreshed whether or not the message was sent.
        updateTs();
    }

    /**
     * 保持音视频流拉流存活请求
     *
     * @param keepaliveCallback 拉流保持存活回调
     * @param timeout           请求超时时间（毫秒）
     */
    public void keepaliveRequest(PullStreamKeepaliveCallback keepaliveCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        keepaliveCallback.setTimeout(timeout);
        this.keepaliveCallback = keepaliveCallback;

        JSONObject pullKeepaliveReq = new JSONObject();
        pullKeepaliveReq.put("type", AgentEventType.AGENTSDK_PULL_KEEPALIVE_REQUEST.getEventType());
        pullKeepaliveReq.put("agentId", agentId);
        pullKeepaliveReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        pullKeepaliveReq.put("eventId", pullId); // 用pullId作为eventId
        // A fresh itemId per keepalive lets the caller tell individual keepalives apart, since
        // they share the pullId as eventId; the failure ack returns it.
        String itemId = IdGenerator.generateItemId();
        pullKeepaliveReq.put("itemId", itemId);
        String pullKeepaliveReqStr = pullKeepaliveReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            linkskyClient.sendText(agentId, pullId, pullKeepaliveReqStr, pullKeepaliveReqStr);
        } else {
            log.error("PullStreamRequest keepaliveRequest => linkskyClient is closed, pullId {}", pullId);
            keepaliveCallback.onKeepaliveRequestAck(pullId, itemId, 1000, "Agentsdk connection is closed");
        }
        updateTs();
    }

    /**
     * 结束音视频流拉流请求
     *
     * @param endCallback 拉流结束回调
     * @param timeout     请求超时时间（毫秒）
     */
    public void endRequest(PullStreamEndCallback endCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        endCallback.setTimeout(timeout);
        // Replaces any end callback from an earlier call.
        this.endCallback = endCallback;

        JSONObject pullEndReq = new JSONObject();
        pullEndReq.put("type", AgentEventType.AGENTSDK_PULL_END_REQUEST.getEventType());
        pullEndReq.put("agentId", agentId);
        pullEndReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        pullEndReq.put("eventId", pullId); // 用pullId作为eventId
        String pullEndReqStr = pullEndReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            linkskyClient.sendText(agentId, pullId, pullEndReqStr, pullEndReqStr);
        } else {
            log.error("PullStreamRequest endRequest => linkskyClient is closed, pullId {}", pullId);
            endCallback.onEndRequestAck(pullId, 1000, "Agentsdk connection is closed");
        }
        updateTs();
    }
}
