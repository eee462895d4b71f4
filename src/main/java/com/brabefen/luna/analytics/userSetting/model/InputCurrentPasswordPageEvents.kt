package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * The events of the page that asks for the current password before a new one is set. Each data
 * object keeps one customAttr map; the dismiss event is logged as the close button.
 */
sealed class InputCurrentPasswordPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = null,
    override val scenario: Scenario? = UserSettingScenario.CreatePasswordScenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    data object InputCurrentPasswordPageExposure : InputCurrentPasswordPageEvents("inputCurrentPasswordPageExposure", "inputCurrentPasswordPageExposure")

    data object UserClickBack : InputCurrentPasswordPageEvents("userClickBack", "userClickBack")

    data object UserClickSubmit : InputCurrentPasswordPageEvents("userClickSubmit", "userClickSubmit")

    data object WrongCurrentPasswordErrorMessage : InputCurrentPasswordPageEvents("wrongCurrentPasswordErrorMessage", "wrongCurrentPasswordErrorMessage")

    data object WrongCurrentPasswordErrorMessageDismiss : InputCurrentPasswordPageEvents("wrongCurrentPasswordErrorMessageDismiss", "wrongCurrentPasswordErrorMessageDismiss"), Event.CloseEvent
}
