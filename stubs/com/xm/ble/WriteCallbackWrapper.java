// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// hands a command's write outcome on to the caller's callback, recording failures with the command.
package com.xm.ble;

import com.xm.ble.callback.XMWriteCallback;
import com.xm.ble.exception.BleException;

public class WriteCallbackWrapper extends XMWriteCallback {
    private final int cmd;
    private final XMWriteCallback callback;

    public WriteCallbackWrapper(int cmd, XMWriteCallback callback) {
        this.cmd = cmd;
        this.callback = callback;
    }

    @Override
    public void onWriteFailure(BleException exception) {
        ProtocolRecorder.a().a(cmd, String.valueOf(exception), "failed");
        if (callback != null) callback.onWriteFailure(exception);
    }

    @Override
    public void onWriteSuccess(int current, int total) {
        if (callback != null) callback.onWriteSuccess(current, total);
    }
}
