/*
 * Immutable notification model carrying a version string plus integer result and state values.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class ZwaveCmdNotification(val version: String, val result: Int, val state: Int) : AbstractDeviceNotification()
