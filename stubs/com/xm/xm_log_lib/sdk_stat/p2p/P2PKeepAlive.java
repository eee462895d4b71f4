// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves.
package com.xm.xm_log_lib.sdk_stat.p2p;

/** Keep-alive round trips of a P2P session, in milliseconds: shortest, longest and mean. */
public class P2PKeepAlive {
    private long min;
    private long max;
    private long avg;

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getAvg() {
        return avg;
    }

    public void setAvg(long avg) {
        this.avg = avg;
    }
}
