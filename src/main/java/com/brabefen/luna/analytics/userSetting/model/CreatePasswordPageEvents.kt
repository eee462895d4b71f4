/*
 * Defines the create-password page's events. Each defaults to
 * UserSettingScenario.CreatePasswordScenario with no page, and each has the same string for its id
 * and name. The two error messages each pair with a dismiss event, and only the dismiss events
 * also implement Event.CloseEvent.
 */
package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The create-password page's events, in the create password scenario. Each data object keeps one
 * customAttr map; the dismiss events are logged as the close button.
 */
sealed class CreatePasswordPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = null,
    override val scenario: Scenario? = UserSettingScenario.CreatePasswordScenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data object CreatePasswordPageExposure : CreatePasswordPageEvents("createPasswordPageExposure", "createPasswordPageExposure")

    /**
     * Separate from UserClickSubmit, so a submit tap and a successful creation are logged as two
     * events.
     */
    data object PasswordCreatedSuccessfully : CreatePasswordPageEvents("passwordCreatedSuccessfully", "passwordCreatedSuccessfully")

    data object PasswordNotMatchErrorMessage : CreatePasswordPageEvents("passwordNotMatchErrorMessage", "passwordNotMatchErrorMessage")

    /**
     * Pairs with PasswordNotMatchErrorMessage; its id and name differ from that event's only by
     * the Dismiss suffix.
     */
    data object PasswordNotMatchErrorMessageDismiss : CreatePasswordPageEvents("passwordNotMatchErrorMessageDismiss", "passwordNotMatchErrorMessageDismiss"), Event.CloseEvent

    data object UserClickBack : CreatePasswordPageEvents("userClickBack", "userClickBack")

    data object UserClickSubmit : CreatePasswordPageEvents("userClickSubmit", "userClickSubmit")

    data object WrongPasswordFormatErrorMessage : CreatePasswordPageEvents("wrongPasswordFormatErrorMessage", "wrongPasswordFormatErrorMessage")

    /**
     * Pairs with WrongPasswordFormatErrorMessage in the same way.
     */
    data object WrongPasswordFormatErrorMessageDismiss : CreatePasswordPageEvents("wrongPasswordFormatErrorMessageDismiss", "wrongPasswordFormatErrorMessageDismiss"), Event.CloseEvent
}
