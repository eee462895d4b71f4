package com.brabefen.luna.ui.settings.scheduledLockUnLock.model

/** The scheduled operation a lock reports over Bluetooth: the one it holds, or none. */
sealed class ScheduledOperationBluetoothResult {

    /** The lock holds a schedule: what it does, at which minute of the day, on which days. */
    data class ScheduledOperationBluetooth(
        val bleType: ScheduledOperationBleType,
        val timeMinutes: Int,
        val recurrence: List<String>
    ) : ScheduledOperationBluetoothResult()

    /** The lock holds no schedule. */
    data object NoScheduledOperation : ScheduledOperationBluetoothResult()
}
