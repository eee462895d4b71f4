/*
 * Reports the error code, id and type returned after an IO configuration is cleared.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class ClearIoConfigNotification(val error: Int, val id: Int, val type: Int) : AbstractDeviceNotification()
