/*
 * Defines the analytics events of the complete-profile registration page as singletons of one
 * sealed class. Each gives an id and a name, and inherits that page and an empty attribute map.
 */
package com.brabefen.luna.analytics.registration.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.registration.model.RegistrationPages
import com.brabefen.luna.analytics.registration.model.SkipEvent
import com.brabefen.luna.analytics.registration.model.SubmitEvent

/**
 * The defaults are evaluated once per object, so each singleton keeps its own map for its whole
 * life.
 */
sealed class CompleteProfilePageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = RegistrationPages.CompleteProfilePage,
) : Event {

    data object CompleteProfilePageExposure :
        CompleteProfilePageEvents("200000034", "registrationCompleteProfilePageExposure")

    /**
     * The skip and submit clicks also implement SkipEvent or SubmitEvent, so type checks on those
     * interfaces match them.
     */
    data object CompleteProfileClickSkip :
        CompleteProfilePageEvents("200000036", "registrationCompleteProfileClickSkip"), SkipEvent

    data object CompleteProfileClickSubmit :
        CompleteProfilePageEvents("200000037", "registrationCompleteProfileClickSubmit"), SubmitEvent

}
