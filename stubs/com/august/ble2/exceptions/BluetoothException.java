// Stand-in for the lock BLE protocol library's exception type (package com.august.ble2, not served
// by any registry): a failure talking to a device over Bluetooth.
package com.august.ble2.exceptions;

public class BluetoothException extends Exception {
    public BluetoothException(String message) {
        super(message);
    }

    public BluetoothException(Throwable cause) {
        super(cause);
    }
}
