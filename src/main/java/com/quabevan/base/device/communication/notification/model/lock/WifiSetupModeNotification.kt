/*
 * Notifies the lock's Wi-Fi setup mode as one integer status value.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class WifiSetupModeNotification(val status: Int) : AbstractDeviceNotification()
