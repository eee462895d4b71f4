/*
 * Defines the two pages of the email-update flow as singleton objects, each with a numeric id
 * string and a snake_case name. Both take UpdateEmailScenario from the constructor default.
 */
package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Here scenario is non-nullable, unlike in the event base class, so every page carries one.
 */
sealed class UpdateEmailPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario = UserSettingScenario.UpdateEmailScenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Page {

    data object UpdateEmailPage: UpdateEmailPages(
        id = "200092",
        name = "update_email_page",
    )

    data object VerifyEmailPage : UpdateEmailPages(
        id = "200093",
        name = "verify_email_page",
    )

}
