package com.quabevan.base.provider

import android.bluetooth.BluetoothAdapter

/** State of the phone's Bluetooth adapter. */
enum class BluetoothAdapterState(val code: Int) {
    OFF(BluetoothAdapter.STATE_OFF),
    TURNING_ON(BluetoothAdapter.STATE_TURNING_ON),
    ON(BluetoothAdapter.STATE_ON),
    TURNING_OFF(BluetoothAdapter.STATE_TURNING_OFF),
    UNKNOWN(-1);

    companion object {
        /** The state for an adapter state code; an unknown code reads as [UNKNOWN]. */
        @JvmStatic
        fun byCode(code: Int): BluetoothAdapterState = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
