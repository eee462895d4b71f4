// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves:
// the timing record of one reported session.
package com.xm.xm_log_lib;

/** Start and end times of a session with what it was about; the elapsed time is end minus start. */
public class LogEntry {
    private long startTime;
    private long endTime;
    private long costTime;
    private String requestBody;
    private String action;
    private String host;
    private int statusCode;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public long getElapsedTime() {
        return endTime - startTime;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long costTime) {
        this.costTime = costTime;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
