/*
 * Drives one business flow, identified by flowId, through start, atomic task, end and interrupt
 * messages sent over a LinkskyClient. Start, end and interrupt each keep their single latest
 * callback in a field. Task callbacks are kept in a concurrent map keyed by a per-task eventId,
 * because several tasks can be pending at once. Each method raises the timeout to at least 50 ms
 * and returns a fresh eventId. On a closed connection it calls the callback with result 1000;
 * invalid payloads get result 1001 and are not sent. The client must be set before any request
 * method runs.
 */
package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.obvitec.aiem.sdk.enums.FlowMode;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 任务流请求类，用于启动、终止业务流程以及触发原子任务
 * </p>
 *
 * @see com.obvitec.aiem.sdk.active.FlowTaskCallback
 */
@Slf4j
public class TaskFlowRequest extends ActiveRequest {
    /**
     * 开发者应用标识，即应用ID
     */
    @Getter
    private final String agentId;
    /**
     * 流程ID
     */
    @Getter
    private final String flowId;

    /**
     * 业务流模式，默认为复杂模式
     */
    @Getter
    private final FlowMode flowMode;

    /**
     * Must be assigned before any request method runs, because each one calls isClosed() on it
     * without a null check.
     */
    @Getter
    @Setter
    private LinkskyClient linkskyClient;

    /**
     * These slots, and the end and interrupt ones below, hold only the latest callback; each new
     * call replaces the previous one.
     */
    @Getter
    private FlowStartCallback startCallback;
    /**
     * Entries are added by taskRequest and removed only through removeTaskCallback.
     */
    @Getter
    private final Map<String, FlowTaskCallback> eventId2taskCallback = new ConcurrentHashMap<>();
    @Getter
    private FlowEndCallback endCallback;
    @Getter
    private FlowInterruptCallback interruptCallback;

    /**
     * Delegates with FlowMode.COMPLEX.
     */
    public TaskFlowRequest(AgentSdk agentSdk, String agentId, String flowId) {
        // 默认使用复杂模式
        this(agentSdk, agentId, flowId, FlowMode.COMPLEX);
    }

    /**
     * 构造函数
     *
     * @param agentSdk AgentSdk实例
     * @param agentId  应用ID
     * @param flowId   任务流ID
     * @param flowMode 任务流模式
     */
    public TaskFlowRequest(AgentSdk agentSdk, String agentId, String flowId, FlowMode flowMode) {
        super(agentSdk);
        this.agentId = agentId;
        this.flowId = flowId;
        this.flowMode = flowMode;
    }

    /**
     * 启动业务流程请求
     *
     * @param startCallback 流程启动回调
     * @param timeout       请求超时时间（毫秒）
     */
    public String startRequest(String payload, FlowStartCallback startCallback, long timeout) {
        // Timeouts below 50 ms are raised to 50, so 0 becomes 50.
        if (timeout < 50) {
            timeout = 50;
        }
        startCallback.setTimeout(timeout);
        this.startCallback = startCallback;

        JSONObject triggerStartReq = new JSONObject();
        triggerStartReq.put("type", AgentEventType.AGENTSDK_FLOW_START_REQUEST.getEventType());
        triggerStartReq.put("agentId", agentId);
        triggerStartReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        triggerStartReq.put("flowId", flowId);
        triggerStartReq.put("mode", flowMode.getMode());
        // The eventId is generated before validation, so the 1001 failure acks below can carry it.
        String eventId = IdGenerator.generateEventId();
        triggerStartReq.put("eventId", eventId);

        // 检查简单模式下的payload参数
        if (FlowMode.SIMPLE.equals(flowMode) && StringUtils.isEmpty(payload)) {
            // SIMPLE mode with an empty payload fails with result 1001 before anything is sent.
            log.error("TaskFlowRequest startRequest => Simple mode payload cannot be empty, flowId {}", flowId);
            startCallback.onStartRequestAck(flowId, eventId, 1001, "Simple mode payload cannot be empty");
            return eventId;
        }
        
        // In COMPLEX mode an empty payload is simply left out. A non-empty one is parsed so it
        // embeds as structured JSON rather than an escaped string; for example, the text {"k":1}
        // becomes a nested object.
        if (StringUtils.isNotEmpty(payload)) {
            try {
                triggerStartReq.put("payload", JSON.parse(payload));
            } catch (Exception e) {
                log.error("TaskFlowRequest startRequest => payload is not valid JSON, flowId {}", flowId, e);
                // On this early return nothing is sent and updateTs is skipped.
                startCallback.onStartRequestAck(flowId, eventId, 1001, "payload is not valid JSON");
                return eventId;
            }
        }

        // Serialised only after validation, so the payload key is present only when a non-empty
        // payload parsed.
        String triggerStartReqStr = triggerStartReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            // Flow messages use flowId as the key after agentId, not the per-request eventId.
            linkskyClient.sendText(agentId, flowId, triggerStartReqStr, triggerStartReqStr);
        } else {
            log.error("TaskFlowRequest startRequest => linkskyClient is closed, flowId {}", flowId);
            startCallback.onStartRequestAck(flowId, eventId, 1000, "Agentsdk connection is closed");
        }
        // Reached on both the sent and the closed-connection paths, but not on the validation
        // failures above.
        updateTs();

        return eventId;
    }

    /**
     * 调用原子任务请求
     *
     * @param payload      任务参数（JSON字符串）
     * @param taskCallback 任务回调
     * @param timeout      请求超时时间（毫秒）
     * @return 请求事件ID
     */
    public String taskRequest(String payload, FlowTaskCallback taskCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        // The timeout is stored on this task's callback only; the eventId below keys it in the
        // map.
        taskCallback.setTimeout(timeout);
        String eventId = IdGenerator.generateEventId();
        // The callback is registered before the payload is parsed, so the map already has this
        // entry when the 1001 or 1000 failure ack fires.
        eventId2taskCallback.put(eventId, taskCallback);

        JSONObject triggerTaskReq = new JSONObject();
        triggerTaskReq.put("type", AgentEventType.AGENTSDK_FLOW_TASK_REQUEST.getEventType());
        triggerTaskReq.put("agentId", agentId);
        triggerTaskReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        triggerTaskReq.put("flowId", flowId);
        triggerTaskReq.put("eventId", eventId);
        
        try {
            // There is no empty-payload check here, unlike startRequest; the payload always goes
            // through JSON.parse.
            triggerTaskReq.put("payload", JSON.parse(payload));
        } catch (Exception e) {
            log.error("TaskFlowRequest taskRequest => payload is not valid JSON, flowId {}", flowId, e);
            // Nothing is sent and the timestamp is not refreshed on this path.
            taskCallback.onTaskRequestAck(flowId, eventId, 1001, "payload is not valid JSON");
            return eventId;
        }

        String triggerTaskReqStr = triggerTaskReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            linkskyClient.sendText(agentId, flowId, triggerTaskReqStr, triggerTaskReqStr);
        } else {
            log.error("TaskFlowRequest taskRequest => linkskyClient is closed, flowId {}", flowId);
            taskCallback.onTaskRequestAck(flowId, eventId, 1000, "Agentsdk connection is closed");
        }
        // Refreshed after both the sent and the closed-connection outcomes.
        updateTs();

        return eventId;
    }

    /**
     * 终止业务流程请求
     *
     * @param endCallback 流程结束回调
     * @param timeout     请求超时时间（毫秒）
     */
    public String endRequest(FlowEndCallback endCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        // The end callback replaces any earlier one; its timeout is floored at 50 ms like the
        // others.
        endCallback.setTimeout(timeout);
        this.endCallback = endCallback;

        JSONObject triggerEndReq = new JSONObject();
        triggerEndReq.put("type", AgentEventType.AGENTSDK_FLOW_END_REQUEST.getEventType());
        triggerEndReq.put("agentId", agentId);
        triggerEndReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        triggerEndReq.put("flowId", flowId);
        // A fresh eventId per end request, returned to the caller and passed to the ack on a
        // closed connection.
        String eventId = IdGenerator.generateEventId();
        triggerEndReq.put("eventId", eventId);
        String triggerEndReqStr = triggerEndReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            linkskyClient.sendText(agentId, flowId, triggerEndReqStr, triggerEndReqStr);
        } else {
            log.error("TaskFlowRequest endRequest => linkskyClient is closed, flowId {}", flowId);
            endCallback.onEndRequestAck(flowId, eventId, 1000, "Agentsdk connection is closed");
        }
        updateTs();

        return eventId;
    }

    /**
     * 中断业务流程请求
     *
     * @param interruptCallback 流程中断回调
     * @param timeout           请求超时时间（毫秒）
     */
    public String interruptRequest(FlowInterruptCallback interruptCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        interruptCallback.setTimeout(timeout);
        // The interrupt callback replaces any earlier one.
        this.interruptCallback = interruptCallback;

        JSONObject triggerInterruptReq = new JSONObject();
        triggerInterruptReq.put("type", AgentEventType.AGENTSDK_FLOW_INTERRUPT_REQUEST.getEventType());
        triggerInterruptReq.put("agentId", agentId);
        triggerInterruptReq.put("agentMode", AgentPolicy.ACTIVE.getPolicy());
        triggerInterruptReq.put("flowId", flowId);
        // Each interrupt request gets its own eventId, which is returned even if the connection
        // was closed.
        String eventId = IdGenerator.generateEventId();
        triggerInterruptReq.put("eventId", eventId);
        String triggerInterruptReqStr = triggerInterruptReq.toJSONString();

        if (!linkskyClient.isClosed()) {
            linkskyClient.sendText(agentId, flowId, triggerInterruptReqStr, triggerInterruptReqStr);
        } else {
            log.error("TaskFlowRequest interruptRequest => linkskyClient is closed, flowId {}", flowId);
            interruptCallback.onInterruptRequestAck(flowId, eventId, 1000, "Agentsdk connection is closed");
        }
        updateTs();

        return eventId;
    }

    /**
     * 获取与事件ID相关联的任务回调
     *
     * @param eventId 事件ID
     * @return 任务回调
     */
    public FlowTaskCallback getTaskCallback(String eventId) {
        // Returns null for an unknown eventId or one already removed.
        return eventId2taskCallback.get(eventId);
    }

    /**
     * 移除与事件ID相关联的任务回调
     *
     * @param eventId 事件ID
     */
    public void removeTaskCallback(String eventId) {
        // The only place task callbacks leave the map; removing an absent eventId has no effect.
        eventId2taskCallback.remove(eventId);
    }
}
