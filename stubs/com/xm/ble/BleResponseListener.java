// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// what the core tells of a characteristic's notifications.
package com.xm.ble;

import com.xm.ble.exception.BleException;

public interface BleResponseListener {
    void onCharacteristicChanged(byte[] data);

    void onReady();

    void onNotifyFailure(BleException exception);
}
