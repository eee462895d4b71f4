// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// a device's link object, which XMBleManager only hands on (none exists here).
package com.xm.ble;

public class BleBluetooth {
}
