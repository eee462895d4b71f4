/*
 * Header with magic, command and index; @Keep stops shrinkers from removing or renaming it.
 */
package com.quabevan.base.device.communication.notification.core

import androidx.annotation.Keep

@Keep
data class NotificationHeader(val magic: String, val command: String, val index: Int)
