/*
 * Describes the analytics events fired on the installation guide page. Each subtype passes a fixed
 * event id and name to the sealed base, which defaults the page to InstallationGuidePage and
 * creates a new custom-attribute map on each construction. Subtypes also implement a PageView,
 * Click or Duration interface to carry their payload.
 */
package com.brabefen.luna.analytics.setup.lock.installationInstruction

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.DeviceSetupPages

sealed class InstallationGuidePageEvent(
    override val id: String,
    override val name: String,
    override val page: DeviceSetupPages.InstallationGuidePage = DeviceSetupPages.InstallationGuidePage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    data class PageView(override var description: String?) : InstallationGuidePageEvent(
        "200000440", "installationGuidePage"
    ), Event.PageViewEvent

    data class ViewClick(override var button: String?) :
        InstallationGuidePageEvent("200000442", "installationGuideViewClick"), Event.ClickEvent

    data class SkipClick(override var button: String?) :
        InstallationGuidePageEvent("200000443", "installationGuideSkipClick"), Event.ClickEvent

    /**
     * QuitClick is a singleton, so one customAttr map is shared by every use, and its button is
     * always null.
     */
    data object QuitClick : InstallationGuidePageEvent(
        "200000444", "installationGuideQuitClick"
    ), Event.ClickEvent {
        override val button: String? = null
    }

    data class PageDuration(override var duration: Double) : InstallationGuidePageEvent(
        "200000441", "installationGuidePageDuration"
    ), Event.DurationEvent
}
