// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// a module seen by a scan.
package com.xm.ble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    private final BluetoothDevice device;
    private final byte[] scanRecord;
    private final String name;

    public BleDevice(BluetoothDevice device, byte[] scanRecord) {
        this(device, null, scanRecord);
    }

    /** A module seen advertising under [name]. */
    public BleDevice(BluetoothDevice device, String name, byte[] scanRecord) {
        this.device = device;
        this.name = name;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @SuppressWarnings("MissingPermission")
    public String getName() {
        if (name != null) return name;
        return device == null ? null : device.getName();
    }

    public String getMac() {
        return device == null ? null : device.getAddress();
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
