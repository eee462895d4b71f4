/*
 * Carries per-message settings: type, product id, serial number, sequence, timeout, wake key and
 * expiry. The only logic is in setTimeOut, which also stamps expire as the current time plus the
 * timeout. expire is a Long that stays null until setTimeOut or the deprecated setExpire runs,
 * while productId, sn and wakeKey start as empty strings rather than null.
 */
package com.xm.xm_mqtt.bean;

public class XmExpands {
    /***发送的消息类型*/
    public Integer msgType;
    private String productId = "";
    private String sn = "";

    private Long expire;
    private int seq;
    /***毫秒*/
    private long timeOut;
    /***唤醒Key*/
    private String wakeKey = "";

    public Long getExpire() {
        return expire;
    }

    public Integer getMsgType() {
        return msgType;
    }

    public String getProductId() {
        return productId;
    }

    public int getSeq() {
        return seq;
    }

    public String getSn() {
        return sn;
    }

    public long getTimeOut() {
        return timeOut;
    }

    /**
     * 唤醒Key
     */
    public String getWakeKey() {
        return wakeKey;
    }

    /**
     * @deprecated 不需要設置
     */
    @Deprecated
    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public void setMsgType(Integer msgType) {
        this.msgType = msgType;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * 毫秒; 用来计算过期时间
     */
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
        // Example: a timeout of 5000 set when the clock reads 1000000 gives an expire of 1005000.
        // Calling setTimeOut again restamps from the new current time, and a later setExpire call
        // overrides the stamp.
        setExpire(System.currentTimeMillis() + timeOut);
    }

    /**
     * 唤醒Key
     */
    public void setWakeKey(String wakeKey) {
        this.wakeKey = wakeKey;
    }
}
