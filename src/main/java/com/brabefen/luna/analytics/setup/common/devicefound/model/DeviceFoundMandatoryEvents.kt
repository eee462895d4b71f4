/*
 * Models the analytics for the mandatory-installation device-found page: view, time spent,
 * begin-setup click and close. The sealed base takes each subtype's fixed id and name and defaults
 * the page to the mandatory variant.
 */
package com.brabefen.luna.analytics.setup.common.devicefound.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class DeviceFoundMandatoryEvents(
    override val id: String,
    override val name: String,
    override val page: Page = DeviceSetupPages.DeviceFoundPageMandatory,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    data class DeviceFoundPageExposure(
        override val description: String?
    ) : DeviceFoundMandatoryEvents("200000122", "deviceFoundInstallationMandatoryPage"), Event.PageViewEvent

    data class DeviceFoundPageDuration(
        override val duration: Double
    ) : DeviceFoundMandatoryEvents("200000123", "deviceFoundInstallationMandatoryDuration"), Event.DurationEvent

    data class DeviceFoundPageBeginSetupClicked(
        override val button: String?
    ) : DeviceFoundMandatoryEvents("200000124", "deviceFoundBeginSetupClick"), Event.ClickEvent

    /**
     * It carries no payload, and as a single object its attribute map is created once and reused.
     */
    data object DeviceFoundPageCloseClicked : DeviceFoundMandatoryEvents("200000125", "deviceFoundInstallationMandaQuitClick"), Event.CloseEvent
}
