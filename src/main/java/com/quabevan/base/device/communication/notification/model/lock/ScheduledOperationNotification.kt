/*
 * Carries a scheduled operation entry, identified by index, as raw integer codes, with action time
 * and start and end dates each held as an unchecked list of integers.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

internal data class ScheduledOperationNotification(
    val error: Int,
    val index: Int,
    val operationType: Int,
    val recurring: Int,
    val actionTime: List<Int>,
    val startDate: List<Int>,
    val endDate: List<Int>,
) : AbstractDeviceNotification()
