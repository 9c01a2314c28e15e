package com.obvitec.aiem.sdk.passive;

import com.obvitec.aiem.sdk.AgentMeta;
import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.HistoryInfo;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.alibaba.fastjson2.JSON;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * passive callback base; default handlers only log
 */
@Slf4j
@Getter
public abstract class PassiveCallback {

    protected final AgentSdk agentSdk;

    protected AgentCallbackType callbackType;

    public PassiveCallback(AgentSdk agentSdk) {
        this.agentSdk = agentSdk;
    }

    /**
     * receive agent online
     *
     * @param agentId   the agent id
     * @param agentMeta the meta of agent
     */
    public void onRobotOnline(String agentId, AgentMeta agentMeta) {
        // Every default handler in this class only logs at info level. Override one to react to
        // the event.
        log.info("onRobotOnline => agentId {}, agentMeta {}", agentId, agentMeta);
    }

    /**
     * receive agent offline
     *
     * @param agentId the agent id
     */
    public void onRobotOffline(String agentId) {
        log.info("onRobotOffline => agentId {}", agentId);
    }

    /**
     * receive face info
     *
     * @param agentId     the agent id
     * @param eventId     the event id
     * @param inputParams the face info params
     */
    public void onFaceInfo(String agentId, String eventId, AgentParam inputParams) {
        log.info("onFaceInfo => agentId {}, eventId {}, param {}", agentId, eventId, inputParams);
    }

    /**
     * receive a video frame
     *
     * @param agentId        the agent id
     * @param eventId        the event id
     * @param flag           the frame flag
     * @param buffer         the video frame
     * @param isKeyFrame     whether the frame is a key frame
     * @param localTimestamp the local timestamp
     * @param inputParams    other info params
     */
    public void onVideoFrame(String agentId, String eventId, int flag, byte[] buffer, boolean isKeyFrame, long localTimestamp, AgentParam inputParams) {
        // The frame bytes in buffer are left out of the log, and only the frame metadata is
        // written.
        log.info("onVideoFrame => agentId {}, eventId {}, flag {}, isKeyFrame {}, localTs {}, param {}", agentId, eventId, flag, isKeyFrame, localTimestamp, inputParams);
    }

    /**
     * receive a greet signal
     *
     * @param agentId     the agent id
     * @param eventId     the event id
     * @param inputParams the AgentParam instance
     * @param response    to dispatch the greeting back
     */
    public void onGreetSignal(String agentId, String eventId, AgentParam inputParams, GreetResponse response) {
        // Only logs, and the response is never used. No greeting is sent back unless a subclass
        // overrides this.
        log.info("onGreetSignal => agentId {}, eventId {}, param {}, response {}", agentId, eventId, inputParams, response);
    }

    /**
     * receive a state broadcast from agent server
     *
     * @param agentId    the agent id
     * @param eventId    the event id
     * @param stateName  the state name
     * @param stateValue the state value
     */
    public void onState(String agentId, String eventId, String stateName, String stateValue) {
        log.info("onState => agentId {}, eventId {}, stateName {}, stateValue {}", agentId, eventId, stateName, stateValue);
    }

    /**
     * receive chat histories from agent server
     *
     * @param agentId   the agent id
     * @param eventId   the event id
     * @param histories the multi-modal chat histories
     */
    public void onHistories(String agentId, String eventId, List<HistoryInfo> histories) {
        // A null list is logged as the literal [] instead of being serialized. Otherwise the whole
        // list is written out with fastjson2.
        log.info("onHistories => agentId {}, eventId {}, histories {}", agentId, eventId, histories == null ? "[]" : JSON.toJSONString(histories));
    }

}
