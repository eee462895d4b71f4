package com.brabefen.luna.analytics.registration.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The sign-up pages the registration events are logged on. They belong to no scenario; each data
 * object keeps one customAttr map.
 */
sealed class RegistrationPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario? = null,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Page {

    data object CreateAccountPage : RegistrationPages(
        id = "create_account_page",
        name = RegistrationPageTracking.CREATE_ACCOUNT.pageName,
    )

    data object CompleteProfilePage : RegistrationPages(
        id = "complete_profile_page",
        name = "Complete Profile",
    )
}
