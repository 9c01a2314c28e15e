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
     * @param pushId  推送ID
     * @param itemId  流项ID
     * @param type    数据类型
     * @param data    流数据
     * @param isEnd   是否结束
     * @param offset  数据偏移量
     */
    public abstract void onRequest(String pushId, String itemId, int type, byte[] data, boolean isEnd, long offset);
}
