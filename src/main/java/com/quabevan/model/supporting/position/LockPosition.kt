/*
 * Maps textual lock states onto lock positions, each carrying the LockState protocol value used
 * for it.
 */
package com.quabevan.model.supporting.position

import com.quabevan.ble2.proto.LockState

sealed class LockPosition(val lockState: LockState) : MechanismPosition() {
    object Unlocked : LockPosition(LockState.Unlocked)
    object Locked : LockPosition(LockState.Locked)
    object Unlocking : LockPosition(LockState.Unlocking)
    object Locking : LockPosition(LockState.Locking)
    object Unlatched : LockPosition(LockState.Unlatched)
    object Unlatching : LockPosition(LockState.Unlatching)
    /**
     * Shares LockState.UNKNOWN with Unknown but stays a distinct object, so callers can still tell
     * connecting apart.
     */
    object Connecting : LockPosition(LockState.UNKNOWN)
    data class Unknown(val received: String?) : LockPosition(LockState.UNKNOWN) {
        /**
         * Appends the raw text, so unrecognised input "jammed" prints with recv=jammed.
         */
        override fun toString() = "${super.toString()}(recv=$received)"
    }

    companion object {
        fun valueOf(str: String?):LockPosition {
            if (str == null) return Unknown(null)

            // Lowercasing makes "LOCKED" and "Locked" both give Locked, while unmatched text keeps
            // its original casing inside Unknown.
            return when(str.lowercase()) {
                "unlocked" -> Unlocked
                "locked" -> Locked
                "unlocking" -> Unlocking
                "locking" -> Locking
                "unlatched" -> Unlatched
                "unlatching" -> Unlatching
                "connecting" -> Connecting
                else -> Unknown(str)
            }
        }
    }
}
