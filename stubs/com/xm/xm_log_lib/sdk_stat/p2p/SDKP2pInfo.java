// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves.
package com.xm.xm_log_lib.sdk_stat.p2p;

/** Counters of one P2P stream (audio or video): frames and bytes received and sent. */
public class SDKP2pInfo {
    private long frame_total;
    private long receive_bytes;
    private long send_bytes;

    public long getFrame_total() {
        return frame_total;
    }

    public void setFrame_total(long frame_total) {
        this.frame_total = frame_total;
    }

    public long getReceive_bytes() {
        return receive_bytes;
    }

    public void setReceive_bytes(long receive_bytes) {
        this.receive_bytes = receive_bytes;
    }

    public long getSend_bytes() {
        return send_bytes;
    }

    public void setSend_bytes(long send_bytes) {
        this.send_bytes = send_bytes;
    }
}
