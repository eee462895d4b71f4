/*
 * Reports the integer error code from clearing all keycodes on the lock.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class ClearAllKeycodesResultNotification(
    val error: Int
) : AbstractDeviceNotification()
