/*
 * Models a connection's lifecycle as sealed states, where the two ended states share
 * IsDisconnected and carry a reason and a creation timestamp.
 */
package com.quabevan.base.device.communication.model

import com.quabevan.base.device.model.AccessLevel
import com.quabevan.base.util.Stringable

sealed class ConnectionState : Stringable {
    data object Connecting : ConnectionState() {
        override fun toString() = "Connecting"
    }

    data object Initializing : ConnectionState() {
        override fun toString() = "Initializing"
    }

    data class Ready(val accessLevel: AccessLevel) : ConnectionState() {
        override fun toString() = "Ready(access=$accessLevel)"
    }

    /**
     * Lets callers handle Disconnected and FailedToConnect together when reading reason and
     * timestamp.
     */
    sealed interface IsDisconnected {
        val reason: DisconnectionReason
        val timestamp: Long
    }

    data class Disconnected(override val reason: DisconnectionReason): ConnectionState(), IsDisconnected {
        /**
         * The timestamp is declared in the body, so it is left out of equals, and two instances
         * with the same reason are equal.
         */
        override val timestamp: Long = System.currentTimeMillis()
    }

    data class Disconnecting(val reason: DisconnectionReason): ConnectionState()

    data class FailedToConnect(override val reason: DisconnectionReason): ConnectionState(),
        IsDisconnected {
        override val timestamp: Long = System.currentTimeMillis()
    }

    companion object {
        /**
         * A shared instance whose timestamp is fixed when the companion object is initialized.
         */
        internal val NONE = Disconnected(DisconnectionReason.NONE)
    }
}
