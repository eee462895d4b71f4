// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// what the module's notifications tell.
package com.xm.ble.callback;

import com.xm.ble.exception.BleException;

public abstract class XMBleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** A whole message from the module, decrypted. */
    public abstract void onBleSignalReception(byte[] data);
}
