/*
 * Maps textual door states onto singleton positions, each carrying the matching DoorState protocol
 * value.
 */
package com.quabevan.model.supporting.position

import com.quabevan.ble2.proto.DoorState

sealed class DoorPosition(val doorState: DoorState) : MechanismPosition() {
    object Uninitialized : DoorPosition(DoorState.INIT)
    object Closed : DoorPosition(DoorState.CLOSED)
    object Ajar : DoorPosition(DoorState.AJAR)
    object WideOpen : DoorPosition(DoorState.OPEN)

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other text, such as "Closed" or "open",
         * yields Uninitialized.
         */
        fun valueOf(str: String) = when (str) {
            "closed" -> Closed
            "ajar" -> Ajar
            "wideOpen" -> WideOpen
            else -> Uninitialized
        }
    }
}
