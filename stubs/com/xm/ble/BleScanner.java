// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the scanner whose running scan XMBleManager.cancelScan stops (the stand-in core's scans end at once).
package com.xm.ble;

public class BleScanner {
    private static final BleScanner INSTANCE = new BleScanner();

    public static BleScanner a() {
        return INSTANCE;
    }

    /** Stops the running scan. */
    public void b() {
    }
}
