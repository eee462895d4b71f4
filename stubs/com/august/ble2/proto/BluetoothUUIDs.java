// Stand-in for the lock BLE protocol library's UUID list (package com.august.ble2, not served by
// any registry): the standard Bluetooth Device Information service and its serial number.
package com.august.ble2.proto;

import java.util.UUID;

public final class BluetoothUUIDs {

    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");

    private BluetoothUUIDs() {
    }
}
