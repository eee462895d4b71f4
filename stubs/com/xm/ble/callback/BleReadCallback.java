// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// a callback type XMBleManager only hands on to the core.
package com.xm.ble.callback;

public abstract class BleReadCallback {
}
