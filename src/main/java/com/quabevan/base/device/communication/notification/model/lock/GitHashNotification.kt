package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification
import com.google.gson.annotations.SerializedName

/**
 * Contains a git hash reported by the lock
 *
 * @property hash The git hash
 */
data class GitHashNotification(@SerializedName("value") val hash: String) : AbstractDeviceNotification()
