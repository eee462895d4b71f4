/*
 * Each data object is one event of the create-password recommendation page, with the same string
 * as its id and name. Each takes that page and its scenario as defaults. Callers pass an object to
 * a logger such as LinkAccountAnalytic.log.
 */
package com.brabefen.luna.analytics.linkedAccount.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.linkedAccount.model.LinkAccountPages

/**
 * The events of the page that recommends creating a password before the last linked account is
 * delinked; logged on that page, in its delink scenario.
 */
sealed class CreatePasswordRecommendPageEvents(
    override val id: String,
    override val name: String,
    override val page: Page? = LinkAccountPages.CreatePasswordRecommendPage,
    override val scenario: Scenario? = LinkAccountPages.CreatePasswordRecommendPage.scenario,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
) : Event {

    /**
     * The only event here that marks the page being shown; the others record taps or the delink
     * popup.
     */
    data object PasswordRecommendExposure : CreatePasswordRecommendPageEvents("passwordRecommendExposure", "passwordRecommendExposure")

    data object CancelDelink : CreatePasswordRecommendPageEvents("cancelDelink", "cancelDelink")

    data object ClickCreatePassword : CreatePasswordRecommendPageEvents("clickCreatePassword", "clickCreatePassword")

    data object ClickDelinkAnyway : CreatePasswordRecommendPageEvents("clickDelinkAnyway", "clickDelinkAnyway")

    data object ConfirmDelinkPopup : CreatePasswordRecommendPageEvents("confirmDelinkPopup", "confirmDelinkPopup")

    /**
     * The Google and Wechat variants let a delink be counted separately for each sign-in provider.
     */
    data object DelinkAnywayGoogle : CreatePasswordRecommendPageEvents("delinkAnywayGoogle", "delinkAnywayGoogle")

    data object DelinkAnywayWechat : CreatePasswordRecommendPageEvents("delinkAnywayWechat", "delinkAnywayWechat")
}
