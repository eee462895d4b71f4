/*
 * Carries a device reboot report as two raw integer codes, error and type.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

internal data class RebootNotification(
    val error: Int,
    val type: Int
) : AbstractDeviceNotification()
