package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

/**
 * Contains the unread events count.
 *
 * @property unreadEvents Number of unread events
 */
data class LockEventCountNotification(@SerializedName("value") val unreadEvents: Int) : AbstractDeviceNotification()
