package com.brabefen.ble2

import com.brabefen.ble2.proto.DoorState
import com.brabefen.ble2.proto.LockState

/** A lock's answer to a [LockAction] sent over Bluetooth: the bolt and door state it reports once done. */
data class LockActionResult(
    val action: LockAction,
    val lockState: LockState,
    val doorState: DoorState = DoorState.UNKNOWN,
)
