/*
 * Pairs a lock parameter with the command it acknowledges, so the object is both a notification
 * and a CommandAcknowledgement.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.LockParameter
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.quabevan.base.device.communication.notification.core.CommandAcknowledgement

/**
 * Generic T keeps param's concrete LockParameter subtype visible to callers.
 */
data class LockParameterNotification<T : LockParameter>(
    val param: T,
    override val command: String
) : AbstractDeviceNotification(), CommandAcknowledgement
