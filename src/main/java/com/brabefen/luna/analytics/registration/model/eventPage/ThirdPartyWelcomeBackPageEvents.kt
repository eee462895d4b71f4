/*
 * Defines the welcome-back page's events; each is an Event with an id and a name, and it has no
 * page or scenario unless a subclass passes one.
 */
package com.brabefen.luna.analytics.registration.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The welcome-back page's events, shown when a third-party sign-in finds an existing account.
 */
sealed class ThirdPartyWelcomeBackPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = null,
    override val scenario: Scenario? = null,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * This is a single instance, so its customAttr map is made once and anything put in it stays
     * for every later log; its id and name are the same string.
     */
    data object WrongPasswordErrorMessage : ThirdPartyWelcomeBackPageEvents("wrongPasswordErrorMessage", "wrongPasswordErrorMessage")
}
