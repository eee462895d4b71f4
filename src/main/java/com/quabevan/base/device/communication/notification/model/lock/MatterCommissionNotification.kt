package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

/**
 * Notify status update of Matter Commission.
 */
data class MatterCommissionNotification(
    val status: Int
) : AbstractDeviceNotification()
