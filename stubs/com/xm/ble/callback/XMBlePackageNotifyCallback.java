// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the module's notifications as parsed messages.
package com.xm.ble.callback;

import com.xm.ble.bean.BleData;

public abstract class XMBlePackageNotifyCallback extends XMBleNotifyCallback {
    /** The raw message; its parsed form comes to onBleSignalReception(BleData). */
    @Override
    public void onBleSignalReception(byte[] data) {
    }

    public abstract void onBleSignalReception(BleData data);
}
