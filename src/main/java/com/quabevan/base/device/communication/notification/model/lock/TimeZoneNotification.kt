/*
 * Carries a lock's time zone report: a success value, an initial offset, and two transitions, each
 * with its own offset and time.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class TimeZoneNotification(
        val success: Int,

        val offsetInitial: Int,
        val offsetTransition1: Int,
        val offsetTransition2: Int,

        val transitionTime1: Int,
        val transitionTime2: Int

) : AbstractDeviceNotification()
