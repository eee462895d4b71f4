/*
 * Tests WADeviceSettingsActivity opened at a route (hub, remote or actuator settings) for system
 * S1 of house-7, against records held by CloudApiRule. The Compose screens are driven through
 * semantics nodes. These are collected from the activity and from any showing dialog, then read
 * for text, clicked by walking up to a clickable ancestor, or given text through SetText.
 * awaitText advances the main looper a frame at a time until a text shows. Where a spinner runs
 * endlessly, awaitOperation polls the server without running the looper. Tests end by checking the
 * cloud records, the started intents or the texts on screen.
 */
package com.brabefen.luna.windowactuators.settings

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.navroute.WADeviceSettingsRoute
import com.brabefen.luna.windowactuators.wifiswitch.WaWifiSwitchActivity
import com.brabefen.luna.windowactuators.wifiswitch.viewmodel.WaWifiSwitchViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** A window system's device settings as the house's device settings open them: the hub's pages. */
@RunWith(RobolectricTestRunner::class)
class WADeviceSettingsActivityTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * Seeds hub H1, named Attic hub, with serial HUB-SN-7 and its Wi-Fi details. deviceId picks
     * the device page to open, and actuators defaults to none.
     */
    private fun open(route: WADeviceSettingsRoute, deviceId: String, actuators: String = "[]"): Activity {
        server.put("wasystems/S1/devices", """{"hubs":[{"hubID":"H1","systemID":"S1","name":"Attic hub"}],"actuators":$actuators,"remotes":[]}""")
        server.put("wasystems/S1/hubs/H1", """{"name":"Attic hub","serialNumber":"HUB-SN-7","online":true,
            "wifiApMacAddress":"AA:BB:CC:DD:EE:FF","wifiInfo":{"network":"Home-5G","strength":-40,"ip":"10.0.0.9"}}""")
        LunaConfig.getConfig().accessToken = "token-1"
        User.setCurrentUser(User("u1"))
        Luna.getApp().initToLevel(1)
        val intent = WADeviceSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "S1", "house-7", deviceId, route)
        return Robolectric.buildActivity(WADeviceSettingsActivity::class.java, intent).setup().get()
    }

    /** The nodes of the activity and of the dialog it shows, if any. */
    private fun screen(activity: Activity): List<SemanticsNode> =
        nodes(activity.window.decorView) + ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { nodes(it) }.orEmpty()

    private fun texts(activity: Activity): List<String> =
        screen(activity).flatMap { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } +
                listOfNotNull(n.config.getOrElseNullable(SemanticsProperties.EditableText) { null }?.text)
        }

    private fun awaitText(activity: Activity, text: String) {
        // Up to 1000 rounds, each advancing the main looper by one 16 ms frame and then sleeping
        // 10 ms so work on other threads can finish.
        for (i in 0 until 1000) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (text in texts(activity)) return
            Thread.sleep(10)
        }
        // The failure lists every text that was on screen.
        throw AssertionError("no \"$text\" in ${texts(activity)}")
    }

    /** The system's operations once one names [containing]; the looper is not run (a spinner shows meanwhile). */
    private fun awaitOperation(containing: String): String {
        var operation = ""
        // Up to 300 reads, 20 ms apart. The last read is returned even without a match, so the
        // caller's contains check fails.
        for (i in 0 until 300) {
            operation = server.get("wasystems/S1/operations")
            if (operation.contains(containing)) break
            Thread.sleep(20)
        }
        return operation
    }

    private fun click(activity: Activity, text: String, idle: Boolean = true) {
        // `first` throws if no node shows the text. The text node is often not clickable itself,
        // so the loop climbs to the nearest ancestor with OnClick, and `!!` throws if there is
        // none.
        var node: SemanticsNode? = screen(activity).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        // With idle false, queued main-thread work is left unrun, for the cases where an endless
        // spinner follows the click.
        if (idle) ShadowLooper.idleMainLooper()
    }

    @Test
    fun theHubsPageShowsItsNameSerialAndNetwork() {
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        assertEquals(true, "Attic hub" in texts(activity))
        // The network page shows the hub's SSID and IP from its wifiInfo.
        click(activity, activity.getString(R.string.generic_network_and_firmware_upgrade))
        awaitText(activity, "Home-5G")
        assertEquals(true, "10.0.0.9" in texts(activity))
    }

    @Test
    fun theHubIsPutAtALocationOfTheHouse() {
        // Kitchen is location L2, the id the hub record should carry after saving.
        server.put("houses/house-7/locations", """[{"locationID":"L1","locationName":"Attic"},{"locationID":"L2","locationName":"Kitchen"}]""")
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        click(activity, activity.getString(R.string.generic_location))
        awaitText(activity, "Kitchen")
        click(activity, "Kitchen")
        click(activity, activity.getString(R.string.button_save))
        // Polls the hub record for L2 while still advancing the looper, so the save can finish.
        for (i in 0 until 1000) {
            if (server.get("wasystems/S1/hubs/H1").contains("L2")) break
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertEquals(true, server.get("wasystems/S1/hubs/H1").contains(""""locationId":"L2""""))
    }

    /** Types [text] into the page's text field. */
    /** The remote R1's page, with its disconnect page's reset asked and the confirm dialog showing. */
    private fun openRemoteResetDialog(): Activity {
        server.put("wasystems/S1/remotes/R1", """{"name":"Hall remote","serialNumber":"RM-42"}""")
        // Path: remote page, then the disconnect page, then its restart button, then the confirm
        // dialog whose button is in capitals.
        val activity = open(WADeviceSettingsRoute.REMOTE_SETTINGS, "R1")
        awaitText(activity, "RM-42")
        click(activity, activity.getString(R.string.wa_disconnect))
        val disconnect = activity.getString(R.string.aae_window_actuators_common_restart_message_button_label)
        awaitText(activity, disconnect)
        click(activity, disconnect)
        awaitText(activity, activity.getString(R.string.alert_confirm).uppercase())
        return activity
    }

    private fun type(activity: Activity, text: String) {
        // The first node with SetText is the page's first editable field, and the action replaces
        // its whole text.
        val field = screen(activity).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    /** Taps the icon at the end of the page's first text field (the pencil or the clear icon). */
    private fun clickFieldIcon(activity: Activity) {
        // A clickable node that is not itself a text field but sits inside one: the field's
        // trailing icon.
        val icon = screen(activity).first { n ->
            SemanticsActions.OnClick in n.config && SemanticsActions.SetText !in n.config &&
                generateSequence(n.parent) { it.parent }.any { SemanticsActions.SetText in it.config }
        }
        icon.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** On the hub's name page, the clear icon of the focused field, which holds the name, empties the field. */
    @Test
    fun theNamePagesClearIconEmptiesTheName() {
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        // On the hub's page, the icon is the pencil that opens the name page.
        clickFieldIcon(activity)
        val title = activity.getString(R.string.edit_device_name_hint_text_ui)
        awaitText(activity, title)
        val field = { screen(activity).first { SemanticsActions.SetText in it.config } }
        // Focus is asked before reading, since the clear icon is tied to the focused field.
        field().config[SemanticsActions.RequestFocus].action!!.invoke()
        ShadowLooper.idleMainLooper()
        assertEquals("Attic hub", field().config[SemanticsProperties.EditableText].text)
        // The second icon click, now on the focused name field, is the clear icon.
        clickFieldIcon(activity)
        assertEquals("", field().config[SemanticsProperties.EditableText].text)
    }

    @Test
    fun aNewLocationIsMadeForTheHouseFromTheLocationPage() {
        server.put("houses/house-7/locations", """[{"locationID":"L1","locationName":"Attic"}]""")
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        click(activity, activity.getString(R.string.generic_location))
        val create = activity.getString(R.string.create_custom_location)
        awaitText(activity, create)
        click(activity, create)
        val description = activity.getString(R.string.wa_create_custom_description)
        awaitText(activity, description)
        type(activity, "Porch")
        click(activity, activity.getString(R.string.wa_create_custom_submit))
        // The house gets the location, and the page hands it back to the location page.
        for (i in 0 until 1000) {
            // Done when the location page's create entry is back and the create page's description
            // is gone.
            if (create in texts(activity) && description !in texts(activity)) break
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        assertEquals(true, create in texts(activity) && description !in texts(activity))
        // The cloud's location list for the house now includes Porch.
        assertEquals(true, server.get("houses/house-7/locations").contains(""""locationName":"Porch""""))
    }

    @Test
    fun aRemoteIsResetOffTheHubFromItsPage() {
        val activity = openRemoteResetDialog()
        // Dialog buttons show their labels in capitals. The reset waits for the hub's report behind a spinner: the
        // looper is not run from here on.
        click(activity, activity.getString(R.string.alert_confirm).uppercase(), idle = false)
        assertEquals(true, awaitOperation("R1").contains("R1"))
    }

    /** A remote's reset that the cloud cannot take shows the remote's failure banner. */
    @Test
    fun aRemotesFailedResetShowsTheRemotesFailureBanner() {
        val activity = openRemoteResetDialog()
        // The server is stopped after the dialog shows, so the reset's call cannot reach the
        // cloud.
        server.stop()
        click(activity, activity.getString(R.string.alert_confirm).uppercase())
        awaitText(activity, activity.getString(R.string.label_disconnect_fail_remote_banner))
        // Only the remote's banner shows, not the window actuator's.
        assertEquals(false, activity.getString(R.string.label_disconnect_fail_wa_banner) in texts(activity))
    }

    @Test
    fun theDisconnectPagesHelpOpensTheHelpPage() {
        server.put("wasystems/S1/remotes/R1", """{"name":"Hall remote","serialNumber":"RM-42"}""")
        val activity = open(WADeviceSettingsRoute.REMOTE_SETTINGS, "R1")
        awaitText(activity, "RM-42")
        click(activity, activity.getString(R.string.wa_disconnect))
        val help = activity.getString(R.string.aae_window_actuators_settings_help_tertiary_button_label)
        awaitText(activity, help)
        click(activity, help)
        var started: Intent? = null
        // Up to 100 frames. nextStartedActivity hands out each started intent once, so the loop
        // stops at the first one.
        for (i in 0 until 100) {
            started = shadowOf(activity).nextStartedActivity
            if (started != null) break
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        }
        assertEquals(Intent.ACTION_VIEW, started?.action)
        // The help opens as a view intent whose address ends in help-wa.
        assertEquals(true, started?.data.toString().endsWith("help-wa"))
    }

    @Test
    fun theHubsFactoryResetIsAskedOfTheSystemOnceNoLockIsLinked() {
        // An empty lock list, so no lock is linked to the system.
        server.put("wasystems/S1/locks", "[]")
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        click(activity, activity.getString(R.string.module_settings_device_management_factory_reset))
        val reset = activity.getString(R.string.dialog_reset_label)
        awaitText(activity, reset)
        click(activity, reset)
        awaitText(activity, activity.getString(R.string.common_confirm).uppercase())
        // The reset runs behind a spinner: the looper is not run from here on.
        click(activity, activity.getString(R.string.common_confirm).uppercase(), idle = false)
        // The hub's reset shows as an operation naming window_actuator_hub.
        assertEquals(true, awaitOperation("window_actuator_hub").contains("window_actuator_hub"))
    }

    @Test
    fun theHubsNetworkOpensTheSwitchThatHandsTheHubATypedNetwork() {
        // The public-key record is keyed by the hub's serial, HUB-SN-7, from the hub record.
        server.put("devices/HUB-SN-7/publickey", """{"key":"k-1","ssid":"HUB-AP"}""")
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        click(activity, activity.getString(R.string.generic_network_and_firmware_upgrade))
        awaitText(activity, "Home-5G")
        click(activity, "Home-5G")
        // Tapping the network starts the Wi-Fi switch activity, and its intent is taken from the
        // shadow to build it.
        val switch = Robolectric.buildActivity(WaWifiSwitchActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val viewModel = switch.viewModel
        // The switch is driven through its view model, not its screens.
        viewModel.startScanNetworkInfoForManual()
        viewModel.configNetworkInfo("Home-2G", "secret-1")
        var state = viewModel.viewState.value
        // Polls the view state 300 times, 20 ms apart, without running the looper.
        for (i in 0 until 300) {
            state = viewModel.viewState.value
            if (state is ViewModelResult.Success && state.value == WaWifiSwitchViewModel.ViewState.SynchronizedDatabase) break
            Thread.sleep(20)
        }
        assertEquals(WaWifiSwitchViewModel.ViewState.SynchronizedDatabase, (state as? ViewModelResult.Success)?.value)
    }

    /** The switch's password page, reached with a typed network, shows its form and no error. */
    @Test
    fun theSwitchsPasswordPageShowsNoErrorBeforeAnyFailure() {
        server.put("devices/HUB-SN-7/publickey", """{"key":"k-1","ssid":"HUB-AP"}""")
        val activity = open(WADeviceSettingsRoute.HUB_SETTINGS, "H1")
        awaitText(activity, "HUB-SN-7")
        click(activity, activity.getString(R.string.generic_network_and_firmware_upgrade))
        awaitText(activity, "Home-5G")
        click(activity, "Home-5G")
        // The switch's permissions are granted before the switch activity is built.
        shadowOf(Luna.getApp()).grantPermissions(*WaWifiSwitchViewModel.PERMISSIONS)
        val switch = Robolectric.buildActivity(WaWifiSwitchActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        awaitText(switch, switch.getString(R.string.wa_wifi_switch_wifi_guide_destination_main_action))
        click(switch, switch.getString(R.string.wa_wifi_switch_wifi_guide_destination_main_action))
        awaitText(switch, switch.getString(R.string.button_text_wa_manual_enter_device_name))
        click(switch, switch.getString(R.string.button_text_wa_manual_enter_device_name))
        awaitText(switch, switch.getString(R.string.wa_wifi_switch_rf_name_wind_subtitle_0))
        // The network name is given through the view model rather than typed.
        switch.viewModel.continueWithWifiName("Home-2G")
        awaitText(switch, switch.getString(R.string.setup_enter_password_wifi))
        assertEquals(false, switch.getString(R.string.Generic_Error_Uh_Oh) in texts(switch))
    }

    /** The device list's actuator row opens that actuator's page, as does the window tab's opener with its id. */
    @Test
    fun anActuatorsRowAndTheWindowTabOpenTheActuatorsPage() {
        val actuators = """[{"actuatorID":"A1","systemID":"S1","name":"Kitchen","serialNumber":"WA-SN-1"},
            {"actuatorID":"A2","systemID":"S1","name":"Skylight","serialNumber":"WA-SN-2"}]"""
        // An empty device id opens the actuator list. Tapping Skylight opens A2's page, with its
        // serial and the disconnect entry.
        val list = open(WADeviceSettingsRoute.WA_SETTINGS, "", actuators)
        awaitText(list, "Skylight")
        click(list, "Skylight")
        awaitText(list, "WA-SN-2")
        assertEquals(true, list.getString(R.string.wa_disconnect) in texts(list))

        // With an actuator id the route opens that actuator's page directly.
        val page = open(WADeviceSettingsRoute.WA_SETTINGS, "A1", actuators)
        awaitText(page, "WA-SN-1")
        assertEquals(true, "Kitchen" in texts(page))
    }

    /** A name typed on the remote's page and left unsaved on the name page is not taken for the remote's name after. */
    @Test
    fun aNameTypedOnTheRemotesPageAndNotSavedIsNotKept() {
        server.put("wasystems/S1/remotes/R1", """{"name":"Hall remote","serialNumber":"RM-42"}""")
        val activity = open(WADeviceSettingsRoute.REMOTE_SETTINGS, "R1") as ComponentActivity
        awaitText(activity, "RM-42")
        // The typed name goes into the remote page's first field, and the icon then opens the name
        // page.
        type(activity, "Hall remote 2")
        clickFieldIcon(activity)
        val title = activity.getString(R.string.edit_device_name_hint_text_ui)
        awaitText(activity, title)
        // With the server stopped, the remote page shown after going back cannot reload its name
        // from the cloud.
        server.stop()
        // The first back drops the name field's focus, the second leaves the page.
        repeat(2) { activity.onBackPressedDispatcher.onBackPressed(); ShadowLooper.idleMainLooper() }
        // Runs frames while the name page's title is still on screen, up to 300 of them.
        for (i in 0 until 300) if (title in texts(activity)) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        awaitText(activity, "RM-42")
        // The remote shows its first name and not the typed one.
        assertEquals(listOf(true, false), listOf("Hall remote" in texts(activity), "Hall remote 2" in texts(activity)))
    }
}
