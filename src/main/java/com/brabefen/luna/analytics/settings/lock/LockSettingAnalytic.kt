package com.brabefen.luna.analytics.settings.lock

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.settings.SettingsScenario

/** Logs the lock settings pages' events. */
object LockSettingAnalytic {

    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }

    /** Puts the lock's serial number and name on [scenario], so that the later events of its pages carry them. */
    @JvmStatic
    fun setCommonAttr(scenario: SettingsScenario, serialNumber: String?, deviceName: String?) {
        serialNumber?.let { scenario.putCustomAttribute(EventTrackingCustomizeAttributeKey.SERIAL_NUMBER to it) }
        deviceName?.let { scenario.putCustomAttribute(EventTrackingCustomizeAttributeKey.DEVICE_NAME to it) }
    }
}
