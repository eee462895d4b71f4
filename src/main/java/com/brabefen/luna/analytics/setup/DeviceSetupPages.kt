/*
 * Describes each screen of the device setup wizard as a fixed singleton implementing Page, so
 * analytics code can report a screen by its numeric-string id and snake_case name. Every object
 * here passes only an id and a name, so each one takes the DeviceSetup scenario and an empty
 * attribute map from the defaults. Because the class is sealed, a `when` over DeviceSetupPages can
 * be exhaustive, and any page added here must then be handled by such expressions.
 */
package com.brabefen.luna.analytics.setup

import com.brabefen.luna.analytics.common.Page
import com.brabefen.luna.analytics.common.Scenario
import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Each data object is built once, so the default attribute map is created once per object and is
 * exposed only through the read-only Map type; a data object's toString yields its simple name,
 * such as "QRScannerPage", which is separate from the reported name property.
 */
sealed class DeviceSetupPages(
    override val id: String,
    override val name: String,
    override val scenario: Scenario = DeviceSetupScenario.DeviceSetup,
    override val customAttr: Map<EventTrackingCustomizeAttributeKey, Any> = mutableMapOf()
) : Page {

    //Setup Wizard - Bluetooth

    //Setup Wizard - Bluetooth - QRScanner
    data object QRScannerPage : DeviceSetupPages("200010", "scan_QR_code_page")

    //Setup Wizard - Bluetooth - SerialNumber
    data object EnterSerialNumberPage : DeviceSetupPages("200011", "enter_serial_number_page")

    //Setup Wizard - Bluetooth - DeviceFound
    data object DeviceFoundPageV1 : DeviceSetupPages("100011", "device_found_page")
    /**
     * The three DeviceFound variants have separate ids and names, while DeviceFoundPageV1 above
     * uses an id in the 100xxx range instead of 200xxx.
     */
    data object DeviceFoundPageOptional : DeviceSetupPages("200013", "device_found_installation_optional_page")
    data object DeviceFoundPageMandatory : DeviceSetupPages("200014", "device_found_installation_mandatory_page")
    data object DeviceFoundPageBridge : DeviceSetupPages("200037", "device_found_bridge_page")

    //Setup Wizard - Bluetooth - Loading
    data object SetupDeviceScanningPage : DeviceSetupPages("200016", "loading_page")

    //Setup Wizard - Bridge - AlreadyHaveLockChecking
    data object SetupBridgeAlreadyHaveLockPage : DeviceSetupPages("200038", "already_have_lock_checking_page")

    //Setup Wizard - Bridge - Coronado
    data object SetupBridgeCoronadoPage : DeviceSetupPages("200039", "bridge_installation_coronado_page")

    //Setup Wizard - Bridge - Cancri
    data object SetupBridgeCancriPage1 : DeviceSetupPages("200040", "bridge_installation_cancri_page_1")
    data object SetupBridgeCancriPage2 : DeviceSetupPages("200041", "bridge_installation_cancri_page_2")

    //Setup Wizard - Bridge - Venus
    data object SetupBridgeVenusPage1 : DeviceSetupPages("200042", "bridge_installation_venus_page1")
    /**
     * The Venus names end in "page1" and "page2" with no underscore, unlike the Cancri names
     * ending "_page_1". Names are reported exactly as written, so anything matching on them must
     * use this spelling.
     */
    data object SetupBridgeVenusPage2 : DeviceSetupPages("200043", "bridge_installation_venus_page2")

    //Setup Wizard - Bridge - Others
    data object BridgeBeginSetupWifiPage1 : DeviceSetupPages("200045","bridge_begin_setup_wifi_page")

    /**
     * This object has the same name as BridgeBeginSetupWifiPage1, so only the id, 200046 against
     * 200045, tells the two apart in reported data.
     */
    data object BridgeBeginSetupWifiPage2 : DeviceSetupPages("200046","bridge_begin_setup_wifi_page")

    data object BridgePermissionPage : DeviceSetupPages("200047","bridge_permission_page")

    data object BridgeWifiPasswordPage : DeviceSetupPages("200048","bridge_wifi_password_page")

    data object BridgeWifiSelectPage : DeviceSetupPages("200049","bridge_wifi_select_page")

    data object BridgeWifiCompletePage : DeviceSetupPages("200050", "bridge_wifi_complete_page")

    data object BridgeTestSignalBeginPage : DeviceSetupPages("200051", "bridge_test_signal_begin_page")

    data object BridgeTestBluetoothLoadingPage : DeviceSetupPages("200052", "bridge_test_bluetooth_loading_page")

    data object BridgeTestBluetoothResultPage1 : DeviceSetupPages("200053", "bridge_test_bluetooth_result_page1")

    data object BridgeTestBluetoothResultPage2 : DeviceSetupPages("200054", "bridge_test_bluetooth_result_page2")

    data object BridgeTestBluetoothResultPage3 : DeviceSetupPages("200055", "bridge_test_bluetooth_result_page3")

    data object BridgeTestWifiLoadingPage : DeviceSetupPages("200056", "bridge_test_wifi_loading_page")

    data object BridgeTestWifiResultPage1 : DeviceSetupPages("200057", "bridge_test_wifi_result_page1")

    data object BridgeTestWifiResultPage2 : DeviceSetupPages("200058", "bridge_test_wifi_result_page2")

    data object BridgeTestWifiResultPage3 : DeviceSetupPages("200059", "bridge_test_wifi_result_page3")

    data object BridgeCompletePage : DeviceSetupPages("200060", "bridge_complete_page")


    //Setup Wizard - Determinator
    data object DeterminatorBeginPage : DeviceSetupPages("200061", "determinator_begin_page")

    data object DeterminatorCompletePage : DeviceSetupPages("200062", "determinator_complete_page")

    /**
     * From here on, declaration order does not follow id order: 200072 and 200073 come before
     * 200071, 200069 and 200066, so ids cannot be inferred from position.
     */
    data object InstallationGuidePage : DeviceSetupPages("200072", "installation_guide_page")

    data object DoorSenseGuidePage : DeviceSetupPages("200073", "doorsense_guide_page")

    data object BuiltinWifiPermissionPage : DeviceSetupPages("200071", "builtin_wifi_permission_page")

    data object SelectWifiModePage1 : DeviceSetupPages("200069", "select_wifi_mode_page1")

    data object WifiSetupBeginPage1 : DeviceSetupPages("200066", "wifi_setup_begin_page1")

    data object WifiSetupBeginPage2 : DeviceSetupPages("200067", "wifi_setup_begin_page2")

    data object WifiSetupBeginPage3 : DeviceSetupPages("200068", "wifi_setup_begin_page3")

    /**
     * The reported names carry a "ceres_keypad_" prefix that the Kotlin identifiers lack; the name
     * string, not the object identifier, is what gets reported.
     */
    data object CeresBeginPage : DeviceSetupPages("200078", "ceres_keypad_begin_page")

    data object CeresCompletePage : DeviceSetupPages("200079", "ceres_keypad_complete_page")

}
