package com.brabefen.luna.analytics.setup

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Logs the device-setup pages' events; the device being set up goes on the shared
 * [DeviceSetupScenario.DeviceSetup] scenario so that every later event carries it.
 */
object DeviceSetupAnalytic {
    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }

    fun setDeviceInfo(serialNumber: String?, denomination: String?) {
        DeviceSetupScenario.DeviceSetup.apply {
            serialNumber?.let { putCustomAttribute(EventTrackingCustomizeAttributeKey.SERIAL_NUMBER to it) }
            denomination?.let { putCustomAttribute(EventTrackingCustomizeAttributeKey.DEVICE_NAME to it) }
        }
    }
}
