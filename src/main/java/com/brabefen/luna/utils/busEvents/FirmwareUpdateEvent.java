package com.brabefen.luna.utils.busEvents;

import com.brabefen.luna.ble2.CheckAndInstallFirmwareUpdates;
import com.quabevan.util.Progress;

/**
 * Posted on the app's bus while a lock's firmware is checked and installed: each progress step, and
 * once more when done ({@code progressEvent.isDone()}) with the outcome in {@code result}.
 */
public class FirmwareUpdateEvent {

    public final String lockId;
    public final Progress.Event progressEvent;
    public final CheckAndInstallFirmwareUpdates.Result result;

    public FirmwareUpdateEvent(String lockId, Progress.Event progressEvent, CheckAndInstallFirmwareUpdates.Result result) {
        this.lockId = lockId;
        this.progressEvent = progressEvent;
        this.result = result;
    }
}
