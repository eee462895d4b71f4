/*
 * Defines the fixed set of analytics events for the linked-account page as singleton objects, each
 * carrying a numeric-string id, an event name and optional custom attributes, all tied by default
 * to LinkAccountPages.LinkAccountPage. Because the class is sealed, a when over
 * LinkedAccountPageEvents can cover every case without an else branch. Click events record the
 * pressed button through the BUTTON_NAME attribute, while exposure, popup, error and success
 * events leave the attribute map empty.
 */
package com.brabefen.luna.analytics.linkedAccount.model.eventPage

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.linkedAccount.model.LinkAccountPages
import com.brabefen.luna.analytics.registration.model.ButtonName
import com.brabefen.luna.analytics.registration.model.CloseEvent

/**
 * Every constructor parameter overrides an Event property, so any object here can be passed
 * wherever an Event is expected; no object in this class overrides page.
 */
sealed class LinkedAccountPageEvents(
    override val id: String,
    override val name: String,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf(),
    override val page: Page = LinkAccountPages.LinkAccountPage,
) : Event {
    data object LinkedAccountPageExposure : LinkedAccountPageEvents(
        id = "200000524",
        name = "linkedAccountPageExposure",
    )

    /**
     * The map is created once, when the singleton is first initialised, so any entry added to it
     * later stays visible on every following use of ClickBack.
     */
    data object ClickBack : LinkedAccountPageEvents(
        id = "200000526",
        name = "clickBack",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.BACK.value),
    )

    /**
     * Both link clicks tag the button as ButtonName.NONE, while the delink clicks below use
     * LINKED, so the attribute alone tells linking from delinking.
     */
    data object ClickLinkGoogle : LinkedAccountPageEvents(
        id = "200000529",
        name = "clickLinkGoogle",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.NONE.value),
    )

    data object ClickLinkWechat : LinkedAccountPageEvents(
        id = "200000530",
        name = "clickLinkWechat",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.NONE.value),
    )

    data object ClickDelinkGoogle : LinkedAccountPageEvents(
        id = "200000532",
        name = "clickDelinkGoogle",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.LINKED.value),
    )

    data object ClickDelinkWechat : LinkedAccountPageEvents(
        id = "200000533",
        name = "clickDelinkWechat",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.LINKED.value),
    )

    data object GoogleAccountAlreadyExistedPopup : LinkedAccountPageEvents(
        id = "200000543",
        name = "googleAccountAlreadyExistedPopup",
    )

    data object WechatAccountAlreadyExistedPopup : LinkedAccountPageEvents(
        id = "200000544",
        name = "wechatAccountAlreadyExistedPopup",
    )

    data object ClickOKAlreadyExisted : LinkedAccountPageEvents(
        id = "200000545",
        name = "clickOKAlreadyExisted",
        customAttr = mutableMapOf(EventTrackingCustomizeAttributeKey.BUTTON_NAME to ButtonName.OK.value),
    )

    data object UnableToAuthenErrorMessage : LinkedAccountPageEvents(
        id = "200000546",
        name = "unableToAuthenErrorMessage"
    )

    /**
     * Also implements CloseEvent, as does UnableToDelinkErrorMessageDismiss; they are the only
     * objects in this class that do.
     */
    data object UnableToAuthenErrorMessageDismiss : LinkedAccountPageEvents(
        id = "200000547",
        name = "unableToAuthenErrorMessageDismiss",
    ), CloseEvent

    data object UnableToDelinkErrorMessage : LinkedAccountPageEvents(
        id = "200000548",
        name = "unableToDelinkErrorMessage"
    )

    data object UnableToDelinkErrorMessageDismiss : LinkedAccountPageEvents(
        id = "200000549",
        name = "unableToDelinkErrorMessageDismiss",
    ), CloseEvent

    data object LinkedSuccessfully : LinkedAccountPageEvents(
        id = "200000550",
        name = "linkedSuccessfully"
    )

    data object DelinkedSuccessfully : LinkedAccountPageEvents(
        id = "200000551",
        name = "delinkedSuccessfully"
    )
}
