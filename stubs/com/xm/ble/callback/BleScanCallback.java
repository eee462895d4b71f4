// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// what a scan tells.
package com.xm.ble.callback;

import com.xm.ble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice device);

    public abstract void onScanFinished(List<BleDevice> scanResultList);

    /** Each advertisement seen. */
    public void onLeScan(BleDevice device) {
    }
}
