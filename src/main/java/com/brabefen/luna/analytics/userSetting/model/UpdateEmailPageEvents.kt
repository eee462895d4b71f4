/*
 * Defines the analytics events of the email-update flow as singleton objects, each with an id
 * string, a name, a page, a scenario and a map of custom attributes. Unless an object passes its
 * own value, an event reports UpdateEmailPages.UpdateEmailPage as its page and UpdateEmailScenario
 * as its scenario.
 */
package com.brabefen.luna.analytics.userSetting.model

import com.brabefen.luna.analytics.CommonCustomAttributeEvents
import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Every subclass is a data object, so each one builds its default customAttr map only once and
 * keeps it. Entries added to that map stay on the event for every later use.
 */
sealed class UpdateEmailPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page = UpdateEmailPages.UpdateEmailPage,
    override val scenario: Scenario? = UserSettingScenario.UpdateEmailScenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * The only event here that changes its page, reporting UserSettingPage instead of the
     * update-email page. It is also the only one that fills customAttr when it is built, adding
     * the button name.
     */
    data object ClickUpdateEmail: UpdateEmailPageEvents(
        id = "200000552",
        name = "clickUpdateEmail",
        page = UserSettingPage,
        customAttr = mutableMapOf(
            EventTrackingCustomizeAttributeKey.BUTTON_NAME to EventTrackingButtonName.UPDATE_EMAIL.value
        )
    )

    data object NewEmailPageExposure : UpdateEmailPageEvents(
        id = "200000553",
        name = "newEmailPageExposure"
    )

    data object UpdateEmailPageExposure : UpdateEmailPageEvents(
        id = "200000554",
        name = "updateEmailPageExposure"
    )

    data object UserClickBack : UpdateEmailPageEvents(
        id = "200000555",
        name = "userClickBack"
    ), CommonCustomAttributeEvents.BackEvent

    data object UserClickContinue : UpdateEmailPageEvents(
        id = "200000556",
        name = "userClickContinue"
    ), CommonCustomAttributeEvents.ContinueEvent

    data object WrongEmailFormatErrorMessage : UpdateEmailPageEvents(
        id = "200000565",
        name = "wrongEmailFormatErrorMessage"
    )

    data object WrongEmailFormatErrorMessageDismiss : UpdateEmailPageEvents(
        id = "200000566",
        name = "wrongEmailFormatErrorMessageDismiss"
    ), CommonCustomAttributeEvents.CloseEvent

}
