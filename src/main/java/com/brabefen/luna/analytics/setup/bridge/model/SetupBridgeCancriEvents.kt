package com.brabefen.luna.analytics.setup.bridge.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

/**
 * Setup Bridge Installation CANCRI events
 */
sealed class SetupBridgeCancriEvents(
    override val id: String,
    override val name: String,
    override val page: Page,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    /**
     * Exposure for the Setup Bridge CANCRI page 1
     */
    data class SetupBridgeCancriPageExposure1(override val description: String?) :
        SetupBridgeCancriEvents("200000284", "bridgeInstallationCancriPage1",
            DeviceSetupPages.SetupBridgeCancriPage1), Event.PageViewEvent

    /**
     * Exposure for the Setup Bridge CANCRI page 2
     */
    data class SetupBridgeCancriPageExposure2(override val description: String?) :
        SetupBridgeCancriEvents("200000288", "bridgeInstallationCancriPage2",
            DeviceSetupPages.SetupBridgeCancriPage2), Event.PageViewEvent

    /**
     * Duration for the Setup Bridge CANCRI page 1
     */
    data class SetupBridgeCancriPageDuration1(override val duration: Double) :
        SetupBridgeCancriEvents("200000285", "bridgeInstallationCancriPage1Duration",
            DeviceSetupPages.SetupBridgeCancriPage1), Event.DurationEvent

    /**
     * Duration for the Setup Bridge CANCRI page 2
     */
    data class SetupBridgeCancriPageDuration2(override val duration: Double) :
        SetupBridgeCancriEvents("200000289", "bridgeInstallationCancriPage2Duration",
            DeviceSetupPages.SetupBridgeCancriPage2), Event.DurationEvent

    /**
     * Ok Click for the Setup Bridge CANCRI page 1
     */
    data class SetupBridgeCancriPageOkClick1(override val button: String? = null) :
        SetupBridgeCancriEvents("200000286", "bridgeInstallationCancriOKClick",
            DeviceSetupPages.SetupBridgeCancriPage1), Event.ClickEvent

    /**
     * Quit Click for the Setup Bridge CANCRI page 1
     */
    data class SetupBridgeCancriPageQuitClick1(override val button: String? = null) :
        SetupBridgeCancriEvents("200000287", "bridgeInstallationCancriQuitClick1",
            DeviceSetupPages.SetupBridgeCancriPage1), Event.ClickEvent

    /**
     * Begin Setup Button Click for the Setup Bridge CANCRI page 2
     */
    data class SetupBridgeCancriPageBeginStpClick(override val button: String? = null) :
        SetupBridgeCancriEvents("200000290", "bridgeInstallationCancriBeginStpClick",
            DeviceSetupPages.SetupBridgeCancriPage2), Event.ClickEvent

    /**
     * Help Button Click for the Setup Bridge CANCRI page 2
     */
    data class SetupBridgeCancriPageHelpClick(override val button: String? = null) :
        SetupBridgeCancriEvents("200000291", "bridgeInstallationCancriGetHelpClick",
            DeviceSetupPages.SetupBridgeCancriPage2), Event.ClickEvent

    /**
     * Quit Button Click for the Setup Bridge CANCRI page 2
     */
    data class SetupBridgeCancriPageQuitClick2(override val button: String? = null) :
        SetupBridgeCancriEvents("200000292", "bridgeInstallationCancriQuitClick2",
            DeviceSetupPages.SetupBridgeCancriPage2), Event.ClickEvent
}
