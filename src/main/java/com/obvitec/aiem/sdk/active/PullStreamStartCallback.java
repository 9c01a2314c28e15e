package com.obvitec.aiem.sdk.active;

/**
 * Gets both the start ack and the pulled data; onStream delivers chunks with an offset, and isEnd
 * flags the end of the stream.
 */
public abstract class PullStreamStartCallback extends ActiveCallback {
    /**
     * 拉流启动请求确认
     *
     * @param pullId  拉流id
     * @param result  拉流启动请求处理结果，result=0 表示成功，result!=0 表示失败
     * @param message 请求确认描述信息
     */
    public abstract void onStartRequestAck(String pullId, int result, String message);

    /**
     * 流数据接收
     *
     * @param pullId     流ID
     * @param type       数据类型
     * @param data       流数据
     * @param isKeyFrame 是否关键帧
     * @param localTs    本地时间戳
     */
    public abstract void onStream(String pullId, int type, byte[] data, boolean isKeyFrame, long localTs);
}
