/*
 * Builds teleop JSON events for one serial number and teleop id and sends them through a
 * LinkskyClient. Every message shares the type, sn, teleopId and eventId envelope from buildMsg
 * plus the TELEOP agent mode. enter, keepalive and exit clamp the timeout, store it on their
 * callback, keep that callback on this object, and return a fresh event id. The audio methods send
 * without any callback. The client must be set before any send, since sendMsg dereferences it;
 * when the client is closed, sendMsg logs and reports code 1000 to the stored callback for enter,
 * keepalive or exit.
 */
package com.obvitec.aiem.sdk.teleop;

import com.obvitec.aiem.sdk.AgentParam;
import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.IdGenerator;
import com.obvitec.aiem.sdk.client.LinkskyClient;
import com.obvitec.aiem.sdk.enums.AgentEventType;
import com.obvitec.aiem.sdk.enums.AgentPolicy;
import com.alibaba.fastjson2.JSONObject;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
public class TeleopRequest {
    private final AgentSdk agentSdk;
    private final String sn;
    private final String teleopId;
    /**
     * Refreshed by enter, keepalive and direct updateTs calls, but not by exit or the audio
     * methods; volatile so other threads see the latest write.
     */
    private volatile long updateTs;

    @Setter
    private LinkskyClient linkskyClient;

    /**
     * Only the most recent callback of each kind is kept, so a second enter replaces the first and
     * later closed-connection reports go to the newer one.
     */
    private TeleopEnterCallback enterCallback;
    private TeleopKeepaliveCallback keepaliveCallback;
    private TeleopExitCallback exitCallback;

    public TeleopRequest(AgentSdk agentSdk, String sn, String teleopId) {
        this.agentSdk = agentSdk;
        this.sn = sn;
        this.teleopId = teleopId;
        this.updateTs = System.currentTimeMillis();
    }


    public String enter(AgentParam param, TeleopEnterCallback enterCallback, long timeout) {
        // Timeouts below 50 are raised to 50, e.g. 10 becomes 50 while 200 is kept.
        if (timeout < 50) {
            timeout = 50;
        }
        enterCallback.setTimeout(timeout);
        // Stored before sendMsg because its closed-connection branch calls this field.
        this.enterCallback = enterCallback;

        String eventId = IdGenerator.generateEventId();

        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_ENTER, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());
        if (param != null) {
            msg.put("param", param);
        }

        sendMsg(msg, eventId, "enter");
        // Runs after sendMsg whether the message was sent or only logged as closed.
        updateTs();
        return eventId;
    }

    /**
     * The returned id is what a caller can pass to appendAudioDelta and doneAudio, which reuse a
     * supplied id instead of generating one.
     */
    public String startAudio(AgentParam param) {
        String eventId = IdGenerator.generateEventId();

        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_AUDIO_START, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());
        if (param != null) {
            msg.put("param", param);
        }

        // No callback exists for audio, so a closed connection is only logged.
        sendMsg(msg, eventId, "startAudio");

        return eventId;
    }

    public void appendAudioDelta(String eventId, String audioDelta) {
        appendAudioDelta(eventId, audioDelta, 1.0);
    }

    /**
     * Gain is kept in (0, 10]: non-positive values fall back to 1 rather than a minimum, e.g. -2
     * becomes 1, 0.5 stays, 12 becomes 10.
     */
    public void appendAudioDelta(String eventId, String audioDelta, double gain) {
        if (gain <= 0) {
            gain = 1;
        }
        if (gain > 10) {
            gain = 10;
        }

        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_AUDIO_DELTA, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());
        msg.put("audio", audioDelta);
        msg.put("gain", gain);

        sendMsg(msg, eventId, "appendAudioDelta");
    }

    public void doneAudio(String eventId) {
        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_AUDIO_DONE, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());

        sendMsg(msg, eventId, "doneAudio");
    }

    public String keepalive(TeleopKeepaliveCallback keepaliveCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        keepaliveCallback.setTimeout(timeout);
        this.keepaliveCallback = keepaliveCallback;

        String eventId = IdGenerator.generateEventId();

        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_KEEPALIVE, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());

        sendMsg(msg, eventId, "keepalive");
        updateTs();
        return eventId;
    }

    /**
     * Unlike enter and keepalive, exit does not refresh updateTs.
     */
    public String exit(TeleopExitCallback exitCallback, long timeout) {
        if (timeout < 50) {
            timeout = 50;
        }
        exitCallback.setTimeout(timeout);
        this.exitCallback = exitCallback;

        String eventId = IdGenerator.generateEventId();

        JSONObject msg = buildMsg(AgentEventType.AGENTSDK_TELEOP_EXIT, eventId);
        msg.put("agentMode", AgentPolicy.TELEOP.getPolicy());

        sendMsg(msg, eventId, "exit");

        return eventId;
    }

    public void updateTs() {
        this.updateTs = System.currentTimeMillis();
    }

    /**
     * Common envelope shared by every outgoing event; callers add agentMode and any payload fields
     * afterwards.
     */
    private JSONObject buildMsg(AgentEventType eventType, String eventId) {
        JSONObject msg = new JSONObject();
        msg.put("type", eventType.getEventType());
        msg.put("sn", sn);
        msg.put("teleopId", teleopId);
        msg.put("eventId", eventId);
        return msg;
    }

    private void sendMsg(JSONObject msg, String eventId, String tag) {
        String teleopRequestText = msg.toJSONString();
        if (!linkskyClient.isClosed()) {
            // The same JSON text is passed as both of sendText's last two arguments.
            linkskyClient.sendText(teleopId, eventId, teleopRequestText, teleopRequestText);
        } else {
            log.error("TeleopRequest {} => linkskyClient is closed, teleopId {}, eventId {}", tag, teleopId, eventId);
            // Only the enter, keepalive and exit tags reach a callback; audio tags fall through
            // with just the log line.
            if ("enter".equals(tag)) {
                enterCallback.onEnterAck(teleopId, eventId, 1000, "Agentsdk connection is closed");
            } else if ("keepalive".equals(tag)) {
                keepaliveCallback.onKeepaliveAck(teleopId, eventId, 1000, "Agentsdk connection is closed");
            } else if ("exit".equals(tag)) {
                exitCallback.onExitAck(teleopId, eventId, 1000, "Agentsdk connection is closed");
            }
        }
    }
}
