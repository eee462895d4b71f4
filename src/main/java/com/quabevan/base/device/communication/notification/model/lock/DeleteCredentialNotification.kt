/*
 * Carries a device's reply to a credential deletion: an optional error status plus the integer
 * slot and type of the credential addressed.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.ErrorStatus
import com.quabevan.base.device.communication.model.HasErrorStatus
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

internal data class DeleteCredentialNotification(
    override val error: ErrorStatus?,
    val slot: Int,
    val type: Int,
) : AbstractDeviceNotification(), HasErrorStatus
