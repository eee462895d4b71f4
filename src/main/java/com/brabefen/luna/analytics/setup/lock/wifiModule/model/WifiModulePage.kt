/*
 * Lists the lock Wi-Fi setup screens as singleton analytics Page values, each with a
 * numeric-string id and a snake_case name. By default, all of them report under the
 * LockSetupScenario.LockSetup scenario.
 */
package com.brabefen.luna.analytics.setup.lock.wifiModule.model

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey
import com.brabefen.luna.analytics.setup.lock.LockSetupScenario

/**
 * Every subclass is a data object, so the customAttr default is built once per page, and entries
 * put into that map stay on the page for later tracking calls.
 */
sealed class WifiModulePage(
    override val id: String,
    override val name: String,
    override val scenario: Scenario = LockSetupScenario.LockSetup,
    override val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {
    data object SetupWifiPage : WifiModulePage("200024", "set_up_wifi_page")

    data object ConnectingWifiPage : WifiModulePage("200025", "connecting_wifi_page")

    data object ChooseWifiPage : WifiModulePage("200026", "choose_wifi_page")

    data object EnterPasswordPage : WifiModulePage("200027", "enter_password_page")

    data object NoBluetoothConnectionPage : WifiModulePage("200028", "no_bluetooth_connection_page")

    data object ManuallySetupWifiPage : WifiModulePage("200029", "manually_set_up_wifi_page")

    data object CannotConnectWifiPage : WifiModulePage("200030", "can_not_connect_wifi_page")

    data object CannotFindWifiPage : WifiModulePage("200031", "can_not_find_wifi_page")
}
