package com.brabefen.luna.analytics.setup.lock.ota

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The lock setup's firmware update pages, viewed and left: each event carries its page's id, the view under
 * the page's name and the duration under that name with "_duration".
 */
sealed class OtaPageEvent(
    override val page: Page,
    private val suffix: String = "",
    private val customAttributes: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {
    override val id: String
        get() = page.id
    override val name: String
        get() = page.name + suffix
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        get() = customAttributes

    data object CheckingPage : OtaPageEvent(OtaPage.Checking)

    data object UpdatingPage : OtaPageEvent(OtaPage.Updating)

    data class CheckingPageDuration(override val duration: Double) :
        OtaPageEvent(OtaPage.Checking, "_duration"), Event.DurationEvent

    data class UpdatingPageDuration(override val duration: Double) :
        OtaPageEvent(OtaPage.Updating, "_duration"), Event.DurationEvent
}
