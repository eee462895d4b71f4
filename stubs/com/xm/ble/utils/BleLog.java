// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// whether the SDK logs to logcat.
package com.xm.ble.utils;

public final class BleLog {
    public static boolean isPrint;

    private BleLog() {
    }
}
