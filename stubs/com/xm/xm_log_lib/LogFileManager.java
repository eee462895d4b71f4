// Stand-in for the video-lock vendor's log library (com.xm.xm_log_lib), which no registry serves:
// keeps the SDK's MQTT, BLE and P2P log lines for the process and hands them to logcat.
package com.xm.xm_log_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** The SDK's log sink: one per process, with the agent string the report headers carry. */
public final class LogFileManager {
    private static final String TAG = "XmSdkLog";
    private static final LogFileManager INSTANCE = new LogFileManager();

    private final List<String> lines = new ArrayList<>();
    private String agent;

    private LogFileManager() {
    }

    public static LogFileManager get() {
        return INSTANCE;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public void putMqttLog(String message) {
        put("mqtt", message);
    }

    public void putBleLog(String message) {
        put("ble", message);
    }

    public void putP2PLog(String message) {
        put("p2p", message);
    }

    /** The lines logged so far, oldest first, each prefixed with its channel. */
    public synchronized List<String> getLines() {
        return new ArrayList<>(lines);
    }

    private synchronized void put(String channel, String message) {
        String line = channel + ": " + message;
        lines.add(line);
        Log.d(TAG, line);
    }
}
