/*
 * Defines the fixed set of analytics events raised across the lock's Wi-Fi setup screens as one
 * sealed hierarchy, so a `when` over WifiModulePageEvent can be checked for exhaustiveness. Each
 * subtype fixes a literal id, an event name and a WifiModulePage through the parent constructor.
 * Each also mixes in at most one Event marker, which decides its payload: PageViewEvent adds a
 * nullable description, DurationEvent a Double duration, ClickEvent a button label, and CloseEvent
 * nothing extra. Callers build an instance and pass it on as an Event; nothing here sends events
 * or keeps state beyond each event's customAttr map.
 */
package com.brabefen.luna.analytics.setup.lock.wifiModule.model

import com.brabefen.luna.analytics.common.Event
import com.brabefen.luna.analytics.constants.EventTrackingButtonName
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Base of every event: id, name and page are fixed by each subtype and are never supplied by
 * callers. customAttr defaults to a fresh mutable map per instance, but the data object subtypes
 * are singletons, so anything put into their map stays for every later use of that object.
 * customAttr belongs to this constructor, not to the subtypes' own, so the generated equals,
 * hashCode, toString and copy ignore it. Two events with equal payloads are therefore equal even
 * when their attributes differ, and copy() starts with a new empty map.
 */
sealed class WifiModulePageEvent(
    override val id: String,
    override val name: String,
    override val page: WifiModulePage,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Event {

    /*Connecting WiFi Loading*/
    data class ConnectingWifiLoading(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000196",
        name = "connectingWifiLoading",
        page = WifiModulePage.EnterPasswordPage
    ), Event.PageViewEvent

    /* Connection Error */
    /*No Connection Error*/
    data class SetUpWifiPageExitPopUpClickWithoutWifi(
        override val button: String = EventTrackingButtonName.USE_WITHOUT_WIFI.value
    ) : WifiModulePageEvent(
        id = "200000174",
        name = "setUpWifiPageExitPopUpClickWithoutWifi",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * The description is nullable but has no default, so every caller must pass it explicitly,
     * even when it is null.
     */
    data class BleConnectionErrorPage(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000201",
        name = "bleConnectionErrorPage",
        page = WifiModulePage.NoBluetoothConnectionPage
    ), Event.PageViewEvent

    /**
     * The duration is stored exactly as given; nothing here checks its sign, range or unit.
     */
    data class BleConnectionErrorPageDuration(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000202",
        name = "bleConnectionErrorPageDuration",
        page = WifiModulePage.NoBluetoothConnectionPage
    ), Event.DurationEvent

    /**
     * The button defaults to the TRY_AGAIN label, so callers normally construct this with no
     * arguments.
     */
    data class BleConnectionErrorPageClickTryAgain(
        override val button: String = EventTrackingButtonName.TRY_AGAIN.value
    ) : WifiModulePageEvent(
        id = "200000203",
        name = "bleConnectionErrorPageClickTryAgain",
        page = WifiModulePage.NoBluetoothConnectionPage
    ), Event.ClickEvent

    /**
     * A data object: it has no payload, there is a single shared instance, and its toString is the
     * object name.
     */
    data object BleConnectionErrorPageClickClose : WifiModulePageEvent(
        id = "200000204",
        name = "bleConnectionErrorPageClickClose",
        page = WifiModulePage.NoBluetoothConnectionPage
    ), Event.CloseEvent

    /*Manually Setup Wifi Vers*/
    data class ManualSetUpWifiPage(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000205",
        name = "manualSetUpWifiPage",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.PageViewEvent

    /**
     * This has the same DurationEvent shape as every other page duration; only the id, name and
     * page differ.
     */
    data class ManualSetUpWifiPageDuration(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000206",
        name = "manualSetUpWifiPageDuration",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.DurationEvent

    /**
     * The CONTINUE label is also used on the choose, set-up and password pages, so the button
     * value alone does not show which screen was clicked; the id and page do.
     */
    data class ManualSetUpWifiPageClickContinue(
        override val button: String = EventTrackingButtonName.CONTINUE.value
    ) : WifiModulePageEvent(
        id = "200000207",
        name = "manualSetUpWifiPageClickContinue",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.ClickEvent

    /**
     * The same CONTINUE_WITHOUT_PASSWORD label appears on the password page, and only the id, name
     * and page separate the two clicks.
     */
    data class ManualSetUpWifiPageClickWithoutPassword(
        override val button: String = EventTrackingButtonName.CONTINUE_WITHOUT_PASSWORD.value
    ) : WifiModulePageEvent(
        id = "200000208",
        name = "manualSetUpWifiPageClickWithoutPassword",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.ClickEvent

    /**
     * Back clicks default the button to null rather than to an EventTrackingButtonName entry; a
     * caller may still pass a label.
     */
    data class ManualSetUpWifiPageClickBack(
        override val button: String? = null
    ) : WifiModulePageEvent(
        id = "200000210",
        name = "manualSetUpWifiPageClickBack",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.ClickEvent

    /**
     * Its name is the same as ConnectingWifiLoading's, so only the id (211 vs 196) and the page
     * (manual vs password) separate the two loading views.
     */
    data class ConnectingWifiLoadingManually(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000211",
        name = "connectingWifiLoading",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.PageViewEvent

    /**
     * This shares its name with ConnectingWifiLoadingDuration; the id and page keep the manual
     * flow apart.
     */
    data class ConnectingWifiLoadingDurationManually(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000212",
        name = "connectingWifiLoadingDuration",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.DurationEvent

    /**
     * It implements no Event marker, so it carries only id, name and page, with no description,
     * duration or button. Its name matches UnsecuredWifiPopUp, and only id 213 vs 198 tells them
     * apart.
     */
    data object UnsecuredWifiPopUpManually : WifiModulePageEvent(
        id = "200000213",
        name = "unsecuredWifiPopUp",
        page = WifiModulePage.ManuallySetupWifiPage
    )

    /**
     * The name repeats that of the password-flow cancel event; id 214 and the
     * ManuallySetupWifiPage page distinguish it.
     */
    data class UnsecuredWifiPopUpClickCancelManually(
        override val button: String = EventTrackingButtonName.CANCEL.value
    ) : WifiModulePageEvent(
        id = "200000214",
        name = "unsecuredWifiPopUpClickCancel",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.ClickEvent

    /**
     * This is the confirm counterpart; it has the same name as UnsecuredWifiPopUpClickConfirm but
     * a different id and page.
     */
    data class UnsecuredWifiPopUpClickConfirmManually(
        override val button: String = EventTrackingButtonName.CONFIRM.value
    ) : WifiModulePageEvent(
        id = "200000215",
        name = "unsecuredWifiPopUpClickConfirm",
        page = WifiModulePage.ManuallySetupWifiPage
    ), Event.ClickEvent

    /*Cannot Connect to the Wi-Fi*/
    data class CanNotConnectWifiPage(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000216",
        name = "canNotConnectWifipage",
        page = WifiModulePage.CannotConnectWifiPage
    ), Event.PageViewEvent

    /**
     * Event names in this group are the literal strings given here and are not derived from the
     * class names, so renaming a class does not change what is reported.
     */
    data class CanNotConnectWifiPageDuration(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000217",
        name = "canNotConnectWifipageDuration",
        page = WifiModulePage.CannotConnectWifiPage
    ), Event.DurationEvent

    /**
     * The TRY_AGAIN default is shared with the Bluetooth-error and could-not-find screens.
     */
    data class CanNotConnectWifiPageClickTryAgain(
        override val button: String = EventTrackingButtonName.TRY_AGAIN.value
    ) : WifiModulePageEvent(
        id = "200000218",
        name = "canNotConnectWifipageClickTryAgain",
        page = WifiModulePage.CannotConnectWifiPage
    ), Event.ClickEvent

    /**
     * This uses the GET_HELP label by default; the could-not-find screen reuses the same label
     * under its own id.
     */
    data class CanNotConnectWifiPageClickGetHelp(
        override val button: String = EventTrackingButtonName.GET_HELP.value
    ) : WifiModulePageEvent(
        id = "200000219",
        name = "canNotConnectWifipageClickGetHelp",
        page = WifiModulePage.CannotConnectWifiPage
    ), Event.ClickEvent

    /**
     * A singleton close event, so one customAttr map serves every time it is raised.
     */
    data object CanNotConnectWifiPageClickClose : WifiModulePageEvent(
        id = "200000220",
        name = "canNotConnectWifipageClickClose",
        page = WifiModulePage.CannotConnectWifiPage
    ), Event.CloseEvent

    /*Could Not Find for the Wi-Fi*/
    data class CouldNotFindWifiPage(
        override val description: String?
    ) : WifiModulePageEvent(
        id = "200000221",
        name = "couldNotFindWifiPage",
        page = WifiModulePage.CannotFindWifiPage
    ), Event.PageViewEvent

    /**
     * The page is CannotFindWifiPage, whose name differs from this class's "could not find"
     * wording.
     */
    data class CouldNotFindWifiPageDuration(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000222",
        name = "couldNotFindWifiPageDuration",
        page = WifiModulePage.CannotFindWifiPage
    ), Event.DurationEvent

    /**
     * Ids for this group run from 200000221 to 200000225 in declaration order.
     */
    data class CouldNotFindWifiPageClickTryAgain(
        override val button: String = EventTrackingButtonName.TRY_AGAIN.value
    ) : WifiModulePageEvent(
        id = "200000223",
        name = "couldNotFindWifiPageClickTryAgain",
        page = WifiModulePage.CannotFindWifiPage
    ), Event.ClickEvent

    /**
     * This follows the same default-label pattern as the cannot-connect Get Help click.
     */
    data class CouldNotFindWifiPageClickGetHelp(
        override val button: String = EventTrackingButtonName.GET_HELP.value
    ) : WifiModulePageEvent(
        id = "200000224",
        name = "couldNotFindWifiPageClickGetHelp",
        page = WifiModulePage.CannotFindWifiPage
    ), Event.ClickEvent

    /**
     * A close on the could-not-find screen; like every CloseEvent here, it has no button field.
     */
    data object CouldNotFindWifiPageClickClose : WifiModulePageEvent(
        id = "200000225",
        name = "couldNotFindWifiPageClickClose",
        page = WifiModulePage.CannotFindWifiPage
    ), Event.CloseEvent

    /*Set up wi-fi*/
    data class SetUpWifiPage(override val description: String?) : WifiModulePageEvent(
        id = "200000168",
        name = "setUpWifiPage",
        page = WifiModulePage.SetupWifiPage
    ), Event.PageViewEvent

    /**
     * Ids in the set-up group start at 200000168, but the declaration order below does not follow
     * id order, so look ids up rather than inferring them from position.
     */
    data class SetUpWifiPageDuration(override val duration: Double) : WifiModulePageEvent(
        id = "200000169",
        name = "setUpWifiPageDuration",
        page = WifiModulePage.SetupWifiPage
    ), Event.DurationEvent

    /**
     * The button defaults to the CONTINUE label; the page is SetupWifiPage.
     */
    data class SetUpWifiPageClickContinue(
        override val button: String = EventTrackingButtonName.CONTINUE.value
    ) : WifiModulePageEvent(
        id = "200000170",
        name = "setUpWifiPageClickContinue",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * This has no button field; a close is identified by its CloseEvent marker rather than by a
     * label.
     */
    data object SetUpWifiPageClickClose : WifiModulePageEvent(
        id = "200000172",
        name = "setUpWifiPageClickClose",
        page = WifiModulePage.SetupWifiPage
    ), Event.CloseEvent

    /**
     * It has no marker interface, so only id, name and page are sent. The clicks with the same
     * name prefix are SetUpWifiPageExitPopUpClickCancel and
     * SetUpWifiPageExitPopUpClickWithoutWifi, and the latter is declared near the top of the
     * class.
     */
    data object SetUpWifiPageExitPopUp : WifiModulePageEvent(
        id = "200000173",
        name = "setUpWifiPageExitPopUp",
        page = WifiModulePage.SetupWifiPage
    )

    /**
     * The button defaults to the CANCEL label, the same default used by the other cancel clicks.
     */
    data class SetUpWifiPageExitPopUpClickCancel(
        override val button: String = EventTrackingButtonName.CANCEL.value
    ) : WifiModulePageEvent(
        id = "200000175",
        name = "setUpWifiPageExitPopUpClickCancel",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * This loading view is tied to ConnectingWifiPage, unlike the other two loading views, which
     * sit on the password and manual pages.
     */
    data class SetWifiConnectingLoadingPage(override val description: String?) :
        WifiModulePageEvent(
            id = "200000176",
            name = "setWifiConnectingLoadingPage",
            page = WifiModulePage.ConnectingWifiPage
        ), Event.PageViewEvent

    /**
     * The page matches the loading view above, so page views and durations for this screen group
     * together by page.
     */
    data class SetWifiConnectingLoadingPageDuration(override val duration: Double) :
        WifiModulePageEvent(
            id = "200000177",
            name = "setWifiConnectingLoadingPageDuration",
            page = WifiModulePage.ConnectingWifiPage
        ), Event.DurationEvent

    /**
     * The button defaults to null, like every other back click in this class.
     */
    data class SetWifiConnectingLoadingPageClickBack(override val button: String? = null) :
        WifiModulePageEvent(
            id = "200000178",
            name = "setWifiConnectingLoadingPageClickBack",
            page = WifiModulePage.ConnectingWifiPage
        ), Event.ClickEvent

    /**
     * Retry (181) is declared before cancel (180), and the pop-up itself (179) comes further down,
     * so ids do not follow declaration order here.
     */
    data class FailedConnectDevicePopUpClickRetry(
        override val button: String = EventTrackingButtonName.RETRY.value
    ) : WifiModulePageEvent(
        id = "200000181",
        name = "failedConnectDevicePopUpClickRetry",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * This is reported against SetupWifiPage rather than a page of its own, as is every pop-up
     * event in this group.
     */
    data class FailedConnectDevicePopUpClickCancel(
        override val button: String = EventTrackingButtonName.CANCEL.value
    ) : WifiModulePageEvent(
        id = "200000180",
        name = "failedConnectDevicePopUpClickCancel",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * Enter-manually has id 184, one above the retry click declared after it (183).
     */
    data class NoNearbyWifiPopUpClickEnterManually(
        override val button: String = EventTrackingButtonName.ENTER_MANUALLY.value
    ) : WifiModulePageEvent(
        id = "200000184",
        name = "noNearbyWifiPopUpClickEnterManually",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * The RETRY label is shared with the failed-connect pop-up; the id and name tell the two
     * apart.
     */
    data class NoNearbyWifiPopUpClickRetry(
        override val button: String = EventTrackingButtonName.RETRY.value
    ) : WifiModulePageEvent(
        id = "200000183",
        name = "noNearbyWifiPopUpClickRetry",
        page = WifiModulePage.SetupWifiPage
    ), Event.ClickEvent

    /**
     * It has no marker, so there is no description. Its id, 182, is just below those of its two
     * clicks.
     */
    data object NoNearbyWifiPopUp : WifiModulePageEvent(
        id = "200000182",
        name = "noNearbyWifiPopUp",
        page = WifiModulePage.SetupWifiPage
    )

    /**
     * This has the same bare shape as NoNearbyWifiPopUp: only id, name and page.
     */
    data object FailedConnectDevicePopUp : WifiModulePageEvent(
        id = "200000179",
        name = "failedConnectDevicePopUp",
        page = WifiModulePage.SetupWifiPage
    )

    /*Choose wi-fi*/
    data class ChooseWifiPage(override val description: String?) : WifiModulePageEvent(
        id = "200000185",
        name = "chooseWifiPage",
        page = WifiModulePage.ChooseWifiPage
    ), Event.PageViewEvent

    /**
     * The page is ChooseWifiPage, which shares this class's name; the WifiModulePage value is
     * used, not this event.
     */
    data class ChooseWifiPageDuration(override val duration: Double) : WifiModulePageEvent(
        id = "200000186",
        name = "chooseWifiPageDuration",
        page = WifiModulePage.ChooseWifiPage
    ), Event.DurationEvent

    /**
     * The button defaults to the CONTINUE label; the id and page distinguish it from the other
     * continue clicks.
     */
    data class ChooseWifiPageClickContinue(
        override val button: String = EventTrackingButtonName.CONTINUE.value
    ) : WifiModulePageEvent(
        id = "200000187",
        name = "chooseWifiPageClickContinue",
        page = WifiModulePage.ChooseWifiPage
    ), Event.ClickEvent

    /**
     * This carries the same ENTER_MANUALLY label as the no-nearby pop-up's button, under a
     * different id and page.
     */
    data class ChooseWifiPageClickEnterManually(
        override val button: String = EventTrackingButtonName.ENTER_MANUALLY.value
    ) : WifiModulePageEvent(
        id = "200000188",
        name = "chooseWifiPageClickEnterManually",
        page = WifiModulePage.ChooseWifiPage
    ), Event.ClickEvent

    /**
     * The button defaults to null; a caller that passes a label overrides it.
     */
    data class ChooseWifiPageClickBack(override val button: String? = null) :
        WifiModulePageEvent(
            id = "200000189",
            name = "chooseWifiPageClickBack",
            page = WifiModulePage.ChooseWifiPage
        ), Event.ClickEvent

    /*Enter password page*/
    data class EnterPasswordPage(override val description: String?) : WifiModulePageEvent(
        id = "200000190",
        name = "enterPasswordPage",
        page = WifiModulePage.EnterPasswordPage
    ), Event.PageViewEvent

    /**
     * This is the duration for the password page itself, separate from
     * ConnectingWifiLoadingDuration, which shares the same page.
     */
    data class EnterPasswordPageDuration(override val duration: Double) : WifiModulePageEvent(
        id = "200000191",
        name = "enterPasswordPageDuration",
        page = WifiModulePage.EnterPasswordPage
    ), Event.DurationEvent

    /**
     * The button defaults to the CONTINUE label.
     */
    data class EnterPasswordPageClickContinue(
        override val button: String = EventTrackingButtonName.CONTINUE.value
    ) : WifiModulePageEvent(
        id = "200000192",
        name = "enterPasswordPageClickContinue",
        page = WifiModulePage.EnterPasswordPage
    ), Event.ClickEvent

    /**
     * The button defaults to the CONTINUE_WITHOUT_PASSWORD label.
     */
    data class EnterPasswordPageClickWithoutPassword(
        override val button: String = EventTrackingButtonName.CONTINUE_WITHOUT_PASSWORD.value
    ) : WifiModulePageEvent(
        id = "200000193",
        name = "enterPasswordPageClickWithoutPassword",
        page = WifiModulePage.EnterPasswordPage
    ), Event.ClickEvent

    /**
     * This back click also defaults its button to null.
     */
    data class EnterPasswordPageClickBack(override val button: String? = null) :
        WifiModulePageEvent(
            id = "200000195",
            name = "enterPasswordPageClickBack",
            page = WifiModulePage.EnterPasswordPage
        ), Event.ClickEvent

    /**
     * This is reported on EnterPasswordPage. Its page view, ConnectingWifiLoading, is declared at
     * the top of the class rather than in this group.
     */
    data class ConnectingWifiLoadingDuration(
        override val duration: Double
    ) : WifiModulePageEvent(
        id = "200000197",
        name = "connectingWifiLoadingDuration",
        page = WifiModulePage.EnterPasswordPage
    ), Event.DurationEvent

    /**
     * It has no marker, and its name is the same as UnsecuredWifiPopUpManually's, so id 198 vs 213
     * and the page keep them apart.
     */
    data object UnsecuredWifiPopUp : WifiModulePageEvent(
        id = "200000198",
        name = "unsecuredWifiPopUp",
        page = WifiModulePage.EnterPasswordPage
    )

    /**
     * The button defaults to the CANCEL label; the name matches the manual-flow cancel, and the id
     * differs.
     */
    data class UnsecuredWifiPopUpClickCancel(
        override val button: String = EventTrackingButtonName.CANCEL.value
    ) : WifiModulePageEvent(
        id = "200000199",
        name = "unsecuredWifiPopUpClickCancel",
        page = WifiModulePage.EnterPasswordPage
    ), Event.ClickEvent

    /**
     * The button defaults to the CONFIRM label. This is the last password-page event, with id
     * 200000200.
     */
    data class UnsecuredWifiPopUpClickConfirm(
        override val button: String = EventTrackingButtonName.CONFIRM.value
    ) : WifiModulePageEvent(
        id = "200000200",
        name = "unsecuredWifiPopUpClickConfirm",
        page = WifiModulePage.EnterPasswordPage
    ), Event.ClickEvent
}
