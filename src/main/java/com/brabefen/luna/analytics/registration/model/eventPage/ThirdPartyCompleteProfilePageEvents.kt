/*
 * Each object is one event whose id and name are the same string, logged on
 * RegistrationPages.CompleteProfilePage by default. The skip and submit objects also implement
 * SkipEvent and SubmitEvent, so code can pick them out by type rather than by id.
 */
package com.brabefen.luna.analytics.registration.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.registration.model.RegistrationPages
import com.brabefen.luna.analytics.registration.model.SkipEvent
import com.brabefen.luna.analytics.registration.model.SubmitEvent

/**
 * The complete-profile page's events when the account comes from a third-party sign-in; logged on
 * the same page as [CompleteProfilePageEvents].
 */
sealed class ThirdPartyCompleteProfilePageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = RegistrationPages.CompleteProfilePage,
) : Event {

    /**
     * The exposure is the only event here without a marker interface.
     */
    data object ThirdPartyCompleteProfilePageExposure :
        ThirdPartyCompleteProfilePageEvents("thirdPartyCompleteProfilePageExposure", "thirdPartyCompleteProfilePageExposure")

    data object ThirdPartyCompleteProfileClickSkip :
        ThirdPartyCompleteProfilePageEvents("thirdPartyCompleteProfileClickSkip", "thirdPartyCompleteProfileClickSkip"), SkipEvent

    /**
     * A check against SkipEvent or SubmitEvent picks out the skip and submit events without naming
     * this page.
     */
    data object ThirdPartyCompleteProfileClickSubmit :
        ThirdPartyCompleteProfilePageEvents("thirdPartyCompleteProfileClickSubmit", "thirdPartyCompleteProfileClickSubmit"), SubmitEvent
}
