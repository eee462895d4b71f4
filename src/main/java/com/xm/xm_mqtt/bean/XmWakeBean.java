/*
 * Extends XmExpands with P2P product, name, flag and mode fields, so an instance also carries the
 * inherited type, ids, sequence, timeout, expiry and wake key. Its accessors only store and return
 * values.
 */
package com.xm.xm_mqtt.bean;

public class XmWakeBean extends XmExpands{
    private String p2p_product;
    private String p2p_name;
    private int p2p_flag;
    private int mode;

    public String getP2p_product() {
        return p2p_product;
    }

    public int getMode() {
        return mode;
    }
    public int getP2P_flag() {
        return p2p_flag;
    }
    public String getP2p_name() {
        return p2p_name;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }
    public void setP2P_flag(int  p2p_flag) {
        this.p2p_flag = p2p_flag;
    }
    public void setP2p_name(String p2p_name) {
        this.p2p_name = p2p_name;
    }
    public void setP2p_product(String p2p_product) {
        this.p2p_product = p2p_product;
    }
}
