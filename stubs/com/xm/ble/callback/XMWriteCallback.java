// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// what a write tells.
package com.xm.ble.callback;

import com.xm.ble.exception.BleException;

public abstract class XMWriteCallback {
    public abstract void onWriteFailure(BleException exception);

    public abstract void onWriteSuccess(int current, int total);
}
