/*
 * Models a lock notification that carries only an error code and a type, with no further payload.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class SetOutputConfigNotification(
        val error: Int,
        val type: Int
) : AbstractDeviceNotification()
