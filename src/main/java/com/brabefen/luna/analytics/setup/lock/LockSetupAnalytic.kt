/*
 * Hands events to LunaEventV3 for logging, and stores device details on the shared LockSetup
 * scenario.
 */
package com.brabefen.luna.analytics.setup.lock

import com.brabefen.luna.analytics.LunaEventV3
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.constants.Prefs
import kotlin.jvm.JvmStatic

object LockSetupAnalytic {
    @JvmStatic
    fun log(event: Event) {
        LunaEventV3(event).logThis()
    }

    /**
     * Writes onto the single LockSetup object, so the values outlast this call. The flow id is
     * always put, while a null serial number or device name skips its put and leaves that key as
     * it was.
     */
    fun setDeviceInfo(serialNumber: String?, deviceName: String?) {
        LockSetupScenario.LockSetup.apply {
            putCustomAttribute(EventTrackingCustomizeAttributeKey.FLOW_ID to Prefs.getFlowIdLockEventTracking().toString())
            serialNumber?.let {
                putCustomAttribute(EventTrackingCustomizeAttributeKey.SERIAL_NUMBER to it)
            }
            deviceName?.let {
                putCustomAttribute(EventTrackingCustomizeAttributeKey.DEVICE_NAME to it)
            }
        }
    }
}
