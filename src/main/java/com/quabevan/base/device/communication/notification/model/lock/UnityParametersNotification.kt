/*
 * Delivers a list of UnityParameter entries from the lock; because no SerializedName is given,
 * Gson matches the JSON key params directly.
 */
package com.quabevan.base.device.communication.notification.model.lock

import com.quabevan.base.device.communication.model.UnityParameter
import com.quabevan.base.device.communication.notification.core.AbstractDeviceNotification

data class UnityParametersNotification(
        val params: List<UnityParameter>
) : AbstractDeviceNotification()
