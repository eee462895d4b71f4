/*
 * Carries a security error reply: the command string plus two random Long values, rand1 and rand2.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.util.toMaskedString

internal data class SecurityErrorNotification(
    val command: String,
    val rand1: Long,
    val rand2: Long
) : AbstractDeviceNotification() {
    /**
     * Replaces the generated data class toString so rand1 and rand2 pass through toMaskedString
     * rather than appearing raw in logs.
     */
    override fun toString(): String {
        return "SecurityErrorNotification(command=$command, rand1=${rand1.toMaskedString()}, rand2=${rand2.toMaskedString()})"
    }
}
