package com.obvitec.aiem.sdk.active;

import com.obvitec.aiem.sdk.AgentSdk;
import com.obvitec.aiem.sdk.enums.AgentCallbackType;
import com.obvitec.aiem.sdk.passive.PassiveCallback;

/**
 * <p>
 * 音视频流推送监听接口
 * </p>
 *
 */
public abstract class PushListenCallback extends PassiveCallback {

    /**
     * Fixes callbackType to PUSH_LISTEN. Unlike the other callbacks in this package, it extends
     * PassiveCallback, not ActiveCallback.
     */
    public PushListenCallback(AgentSdk agentSdk) {
        super(agentSdk);
        this.callbackType = AgentCallbackType.PUSH_LISTEN;
    }

    /**
     * 推送流数据请求
     *
     * @param agentId    代理 ID
     * @param eventId    事件 ID
     * @param type       数据类型：1 开始，2 H264 视频，3 视频图像，4 结束
     * @param data       流数据
     * @param isKeyFrame 是否关键帧
     * @param localTs    本地时间戳
     */
    public abstract void onRequest(String agentId, String eventId, int type, byte[] data, boolean isKeyFrame, long localTs);
}
