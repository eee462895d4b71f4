/*
 * Declares the email-verification page's analytics events; each subclass passes only its id and
 * name, so the page, the scenario and an empty attribute map all come from the constructor
 * defaults.
 */
package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The verify-email page's events, in the update email scenario.
 */
sealed class VerifyEmailPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = UpdateEmailPages.VerifyEmailPage,
    override val scenario: Scenario? = UserSettingScenario.UpdateEmailScenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * As a data object this is one shared instance, so its customAttr map is created once and
     * reused by every log of this event.
     */
    data object VerifyEmailPageExposure : VerifyEmailPageEvents("verifyEmailPageExposure", "verifyEmailPageExposure")
}
