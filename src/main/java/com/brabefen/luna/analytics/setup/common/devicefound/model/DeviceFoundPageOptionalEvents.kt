/*
 * Defines the analytics events for the optional device-found setup page as one sealed family. Each
 * event carries a fixed id and name, is tied to DeviceSetupPages.DeviceFoundPageOptional by
 * default, and gets a new empty mutable attribute map when constructed. Each subclass also
 * implements one Event category (page view, duration, click or close), which supplies its payload
 * field.
 */
package com.brabefen.luna.analytics.setup.common.devicefound.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * DeviceFoundPageOptional events
 */
sealed class DeviceFoundPageOptionalEvents(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.DeviceFoundPageOptional,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data class DeviceFoundPageExposure(
        override val description: String?,
    ) : DeviceFoundPageOptionalEvents(id = "200000117", name = "deviceFoundInstallationOptionalPage"), Event.PageViewEvent
    /**
     * Data class equality and hashCode use only the constructor field, so two events with equal
     * duration compare equal even if their customAttr maps differ.
     */
    data class DeviceFoundPageDuration(override val duration: Double) : DeviceFoundPageOptionalEvents(id = "200000118", name = "deviceFoundInstallationOptionalDuration"), Event.DurationEvent
    data class DeviceFoundPageMyDeviceClicked(
        override val button: String?,
    ) : DeviceFoundPageOptionalEvents(id = "200000119", name = "deviceFoundInstallMyDeviceClick"), Event.ClickEvent
    data class DeviceFoundPageYaleHomeClicked(
        override val button: String?,
    ) : DeviceFoundPageOptionalEvents(id = "200000120", name = "deviceFoundConnectWithYaleHomeClick"), Event.ClickEvent
    /**
     * As an object, there is a single instance, so its one customAttr map is shared by every use
     * of this close event.
     */
    data object DeviceFoundPageCloseClicked : DeviceFoundPageOptionalEvents(id = "200000121", name = "deviceFoundInstallationOptionalQuitClick"), Event.CloseEvent
}
