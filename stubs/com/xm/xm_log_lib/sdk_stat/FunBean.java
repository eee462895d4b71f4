// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves:
// one SDK function call in a statistics report.
package com.xm.xm_log_lib.sdk_stat;

/** A function call: when it ran, what was sent and received, and how it went. */
public class FunBean {
    private long start_time;
    private long end_time;
    private int receive_status;
    private int send_status;
    private String control;
    private String describe;
    private String receive_body;
    private String send_body;
    private int count;

    public long getStart_time() {
        return start_time;
    }

    public void setStart_time(long start_time) {
        this.start_time = start_time;
    }

    public long getEnd_time() {
        return end_time;
    }

    public void setEnd_time(long end_time) {
        this.end_time = end_time;
    }

    public long getDuration() {
        return end_time - start_time;
    }

    public int getReceive_status() {
        return receive_status;
    }

    public void setReceive_status(int receive_status) {
        this.receive_status = receive_status;
    }

    public int getSend_status() {
        return send_status;
    }

    public void setSend_status(int send_status) {
        this.send_status = send_status;
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control;
    }

    public String getDescribe() {
        return describe;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public String getReceive_body() {
        return receive_body;
    }

    public void setReceive_body(String receive_body) {
        this.receive_body = receive_body;
    }

    public String getSend_body() {
        return send_body;
    }

    public void setSend_body(String send_body) {
        this.send_body = send_body;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
