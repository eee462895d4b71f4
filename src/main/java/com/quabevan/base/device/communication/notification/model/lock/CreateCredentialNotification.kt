/*
 * Carries a device's reply to a credential creation request: an optional error status plus the
 * slot, type, status and length values as integers.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

internal data class CreateCredentialNotification(
    override val error: ErrorStatus?,
    val slot: Int,
    val type: Int,
    val status: Int,
    val length: Int,
) : AbstractDeviceNotification(), HasErrorStatus
