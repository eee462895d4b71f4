// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the recorder of a session's protocol exchanges (commands sent, answers received) for diagnostics;
// a session starts when the encryption probe is sent, and its lines go to the SDK's log.
package com.xm.ble;

import com.xm.xm_log_lib.LogFileManager;

public final class ProtocolRecorder {
    private static final ProtocolRecorder INSTANCE = new ProtocolRecorder();
    private boolean recording;

    public static ProtocolRecorder a() {
        return INSTANCE;
    }

    /** Starts recording a session with the module [model, mac] under the SDK version. */
    public void a(String model, String mac, String sdkVersion) {
        recording = true;
        LogFileManager.get().putBleLog("session " + model + " " + mac + " " + sdkVersion);
    }

    /** Records a command sent. */
    public void a(int cmd, String json) {
        if (recording) LogFileManager.get().putBleLog("sent " + cmd + " " + json);
    }

    /** Records an answer received. */
    public void a(int cmd, String json, String status) {
        if (recording) LogFileManager.get().putBleLog("received " + cmd + " " + status + " " + json);
    }

    /** Whether a session is being recorded. */
    public boolean b() {
        return recording;
    }
}
