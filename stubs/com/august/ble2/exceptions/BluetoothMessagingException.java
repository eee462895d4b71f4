// Stand-in for the lock BLE protocol library's exception type (package com.august.ble2, not served
// by any registry): a failure while exchanging protocol messages with a device.
package com.august.ble2.exceptions;

public class BluetoothMessagingException extends BluetoothException {
    public BluetoothMessagingException(String message) {
        super(message);
    }

    public BluetoothMessagingException(String format, Object... args) {
        super(String.format(format, args));
    }

    public BluetoothMessagingException(Throwable cause) {
        super(cause);
    }
}
