// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves.
package com.xm.xm_log_lib.sdk_stat.p2p;

/** The wake-up of a device for a P2P session: which product, when it woke and its status. */
public class P2PWakeBean {
    private String product;
    private int wake_status;
    private long wake_up_time;

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getWake_status() {
        return wake_status;
    }

    public void setWake_status(int wake_status) {
        this.wake_status = wake_status;
    }

    public long getWake_up_time() {
        return wake_up_time;
    }

    public void setWake_up_time(long wake_up_time) {
        this.wake_up_time = wake_up_time;
    }
}
