/*
 * Carries a security handshake reply whose command string fulfils CommandAcknowledgement, letting
 * it be handled as an acknowledgement, along with two random Long values.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.base.device.communication.notification.core.CommandAcknowledgement
import com.quabevan.util.toMaskedString

internal data class SecurityHandshakeNotification(
    override val command: String,
    val rand1: Long,
    val rand2: Long
) : AbstractDeviceNotification(),
    CommandAcknowledgement {
    /**
     * Replaces the generated toString so rand1 and rand2 are shown only through toMaskedString,
     * never as their raw numbers.
     */
    override fun toString(): String {
        return "SecurityHandshakeNotification(command=$command, rand1=${rand1.toMaskedString()}, rand2=${rand2.toMaskedString()})"
    }
}
