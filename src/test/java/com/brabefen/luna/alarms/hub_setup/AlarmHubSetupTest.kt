/*
 * Drives the alarm hub setup under Robolectric against a cloud served by CloudApiRule, from a new
 * account through the hub's house to its internet connection and success page. Most tests go
 * through `start`, which signs up with `send` and puts the account's house and alarms before
 * opening NewHubSetupActivity. They then use one of the two `toTheConnectionChoice` overloads,
 * which click forward page by page. Pages are read through the returned `() -> Fragment` lambda,
 * which looks up the nav host's primary fragment again on each call, so every wait polls whatever
 * page is current. Cloud state is put before a page reads it and read back with `cloud.get` to
 * check what the app wrote.
 */
package com.brabefen.luna.alarms.hub_setup

import android.Manifest
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.august.ble2.proto.BluetoothUUIDs
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmWifiSetupActivity
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.mapper.toDoorContact
import com.brabefen.luna.alarms.deviceSettings.AlarmDeviceSettingsActivity
import com.brabefen.luna.alarms.deviceSettings.AlarmDoorContactSettingsFragment
import com.brabefen.luna.alarms.deviceSettings.AlarmSystemSettingsFragment
import com.brabefen.luna.alarms.device_test.AlarmDeviceTestActivity
import com.brabefen.luna.alarms.devices.DeviceIntroFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.ConnectEthernetCableFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.ConnectHubToWiFiFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.SelectInternetConnectionTypeFragment
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.click
import com.brabefen.luna.constants.UniversalDeviceId
import com.brabefen.luna.nodes
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.model.User
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.waitUntil
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The alarm hub's own setup, from its serial number's introduction or from the alarm's product selector: its house
 * (the hub becomes the house's alarm), then its internet connection.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmHubSetupTest {

    /**
     * A new rule comes with each test instance, so each test reads and writes its own cloud and
     * sends its own requests to that cloud's baseUrl.
     */
    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A getter rather than a stored value, so each use fetches the application of the test now
     * running.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun aHubBecomesTheChosenHousesAlarmAndIsDoneOnceItsCableBringsItOnline() {
        val (activity, page) = toTheConnectionChoice()
        // The hub's cloud record lives under "alarms/<ID>", where the ID is the one the view model
        // holds once the house page has been passed.
        val alarm = "alarms/" + activity.viewModel.currentHub.ID
        // The two keys are read in order, so the list must be exactly [SERIAL, "H1"]: the serial
        // number and Cabin's house ID must both have been written onto the alarm record.
        assertEquals(listOf(SERIAL, "H1"), JsonParser.parseString(cloud.get(alarm)).asJsonObject.let { a -> listOf("serialNumber", "houseID").map { a[it].asString } })
        click(page().requireView(), app.getString(R.string.networkConnectionTypeEthernet))
        waitUntil { page() is ConnectEthernetCableFragment }
        cloud.put(alarm, """{"status":{"connected":true}}""")
        click(page().requireView(), app.getString(R.string.i_have_connected))
        waitUntil { page() is HubSuccessfullySetupFragment }
        assertTrue(page() is HubSuccessfullySetupFragment)
    }

    @Test
    fun aHubGivenItsWiFiNetworkOverBluetoothIsDoneOnceItComesOnline() {
        val (activity, page) = toTheConnectionChoice()
        // `getInstance` returns the same manager the setup uses, so the adapter enabled here is
        // the one it scans with.
        val manager = BrabeFenBluetoothManager.getInstance()
        // Bluetooth permissions, the adapter and Wi-Fi are all turned on before the Wi-Fi choice
        // is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        @Suppress("DEPRECATION")
        app.getSystemService(WifiManager::class.java).isWifiEnabled = true
        click(page().requireView(), app.getString(R.string.wifi_info_title))
        // Robolectric only records the activity the Wi-Fi choice starts for a result, so the test
        // builds AlarmWifiSetupActivity itself from the recorded intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        val wifi = Robolectric.buildActivity(AlarmWifiSetupActivity::class.java, started.intent).setup().get()
        // The editable nodes are taken in screen order and zipped with the values, so the first
        // field gets "Home" and the second "secret1"; zip leaves any further field untouched.
        nodes(wifi.window.decorView).filter { SemanticsActions.SetText in it.config }.zip(listOf("Home", "secret1"))
            .forEach { (field, text) -> field.config[SemanticsActions.SetText].action!!(AnnotatedString(text)) }
        click(wifi, wifi.getString(R.string.alarm_wifi_send))
        // The hub, found by its serial number, takes the handshake the cloud opens and the network.
        // Sending shows an endless spinner: the looper is stepped a task at a time, never idled; the hub answers every
        // step's scan, so several results are posted before the first is handled (one link is opened all the same).
        val hub = LockPeripheralStandIn()
        // `answer` is called after each looper step below.
        val answer = scanAnswering(manager, HUB_ADDRESS, SERIAL, hub)
        // At most 6000 steps of about 5 ms each; once the Wi-Fi activity is finishing, the
        // remaining iterations do nothing instead of breaking out of `repeat`.
        repeat(6000) { if (!wifi.isFinishing) shadowOf(Looper.getMainLooper()).runOneTask().also { answer(); Thread.sleep(5) } }
        // `hub.network` holds the network name the hub took over the link, so this proves the send
        // reached it.
        assertEquals("Home", hub.network)
        // Robolectric does not deliver the result itself, so the Wi-Fi activity's result code is
        // handed back to the setup activity for the recorded intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(wifi).resultCode, null)
        waitUntil { page() is ConnectHubToWiFiFragment }
        // As with the cable, the cloud must report the alarm connected before Continue is clicked.
        cloud.put("alarms/" + activity.viewModel.currentHub.ID, """{"status":{"connected":true}}""")
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is HubSuccessfullySetupFragment }
        assertTrue(page() is HubSuccessfullySetupFragment)
    }

    @Test
    fun aHubKitWithoutAHouseFoundByItsSerialNumberIsSetUpOnItsOwnAlarm() {
        // Opened with the alarm's device ID instead of a serial number, on an account whose alarms
        // are KITS.
        val page = start(NewHubSetupActivity.createIntent(app, UniversalDeviceId.ALARM.value, true), KITS).second
        waitUntil { page() is SetupAlarmViaProductSelectorFragment }
        click(page().requireView(), app.getString(R.string.alarm_hub_serial_number))
        waitUntil { nodes(page().requireView()).any { SemanticsActions.SetText in it.config } }
        // Typing "kit" into the first text field must list K1, the kit with no house, and must not
        // list K2, which already belongs to house H9.
        nodes(page().requireView()).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("kit"))
        waitUntil { "H1KIT0001" in texts(page().requireView()) }
        assertTrue("H1KIT0002" !in texts(page().requireView()))
        click(page().requireView(), "H1KIT0001")
        // Picking K1 leads on to the house page, which the page-based overload walks through.
        toTheConnectionChoice(page)
        // The house is written onto the picked kit's own record K1.
        assertEquals("H1", JsonParser.parseString(cloud.get("alarms/K1")).asJsonObject["houseID"].asString)
    }

    @Test
    fun aHubKitNearbyIsFoundByTheSerialNumberItsHubTells() {
        val page = start(NewHubSetupActivity.createIntent(app, UniversalDeviceId.ALARM.value, true), KITS).second
        val manager = BrabeFenBluetoothManager.getInstance()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        waitUntil { page() is SetupAlarmViaProductSelectorFragment }
        // Starts the selector's Bluetooth scan.
        click(page().requireView(), app.getString(R.string.alarm_hub_selector_scan))
        // The hub's link offers the Device Information service, whose serial number it reads.
        shadowOf(manager.bluetoothAdapter!!.getRemoteDevice(HUB_ADDRESS)).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BluetoothUUIDs.DEVICE_INFORMATION_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(BluetoothUUIDs.SERIAL_NUMBER_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ).apply {
                @Suppress("DEPRECATION")
                value = "H1KIT0001".toByteArray()
            })
            shadowOf(gatt).addDiscoverableService(service)
            // The connection is reported only after the service has been registered, so the
            // discovery that follows can find it.
            shadowOf(gatt).notifyConnection(HUB_ADDRESS)
        }
        // The scan answer runs as the wait's step for up to 1500 tries; it is given "hub" where
        // the Wi-Fi test gives the serial number, so the serial that appears comes from the
        // characteristic read.
        waitUntil(tries = 1500, step = scanAnswering(manager, HUB_ADDRESS, "hub")) { "H1KIT0001" in texts(page().requireView()) }
        assertTrue("H1KIT0001" in texts(page().requireView()))
        // The manager is shared, so the scan is cancelled before the test ends.
        manager.cancelScan()
    }

    /** Two hubs, each set up and then one of its devices tested from the device's settings: Done opens that hub's page. */
    @Test
    fun afterAHubsSetupItsDeviceTestsDoneOpensThatHubsSubscriptionPage() {
        // Two serials in turn; the second must get its own subscription page, not the first's.
        for (serial in listOf(SERIAL, "H1TEST0002")) {
            // Only the first hub signs up, so the second is added to the same account, house and
            // cloud.
            val (activity, page) = toTheConnectionChoice(serial, signUp = serial == SERIAL)
            click(page().requireView(), app.getString(R.string.networkConnectionTypeEthernet))
            waitUntil { page() is ConnectEthernetCableFragment }
            val hub = activity.viewModel.currentHub
            cloud.put("alarms/" + hub.ID, """{"status":{"connected":true}}""")
            click(page().requireView(), app.getString(R.string.i_have_connected))
            waitUntil { page() is HubSuccessfullySetupFragment }
            // The bus is JVM-wide: wait for this hub's address on this test's cloud.
            waitUntil { SubscriptionsEventBus.fullSubscriptionsUrl.value.startsWith(cloud.baseUrl() + "subscriptions/monitoring/$serial") }
            // A door contact of the hub just set up is tested.
            val test = testADoorContactFromItsSettings(hub)
            click(test, app.getString(R.string.done))
            // Started activities are taken in order until the PremiumWebviewActivity one; `first`
            // throws if none was started.
            val opened = generateSequence { shadowOf(test).nextStartedActivity }
                .first { it.component?.className == PremiumWebviewActivity::class.java.name }
            // The url must name this hub's serial on this test's cloud and carry a token query.
            assertTrue(opened.getStringExtra("com.brabefen.luna.url")!!.startsWith(cloud.baseUrl() + "subscriptions/monitoring/$serial?token="))
        }
    }

    /** A door contact of [hub] (put on the cloud), its test opened as the contact's settings page opens it. */
    private fun testADoorContactFromItsSettings(hub: AlarmHub): AlarmDeviceTestActivity {
        // The contact is the mock door contact moved onto this hub; its record is put under
        // "dc-1".
        val contact = MockAlarmDevices.doorContactDto.copy(alarmId = hub.ID)
        // The hub's areas are put as an empty list, and the contact under its own path, before the
        // settings open.
        cloud.put("alarms/${hub.ID}/areas", "[]")
        cloud.put("alarms/${hub.ID}/devices/dc-1", Gson().toJson(contact))
        // The path is the one the app takes: hub settings, then `onAlarmDeviceClicked` with the
        // mapped contact, then `onTestDeviceSignal` on the contact's page.
        val settings = Robolectric.buildActivity(AlarmDeviceSettingsActivity::class.java, AlarmDeviceSettingsActivity.createIntent(app, hub)).setup().get()
        val navHost = settings.supportFragmentManager.findFragmentById(R.id.alarm_device_settings_nav_host) as NavHostFragment
        (navHost.childFragmentManager.primaryNavigationFragment as AlarmSystemSettingsFragment).onAlarmDeviceClicked(contact.toDoorContact())
        waitUntil { navHost.childFragmentManager.primaryNavigationFragment is AlarmDoorContactSettingsFragment }
        (navHost.childFragmentManager.primaryNavigationFragment as AlarmDoorContactSettingsFragment).onTestDeviceSignal()
        // The test activity is built from the intent the contact's page started, since Robolectric
        // only records it.
        return Robolectric.buildActivity(AlarmDeviceTestActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    /** From the hub's introduction, as the add-device screen opens it for the hub's serial number, to the choice of its connection. */
    private fun toTheConnectionChoice(serial: String = SERIAL, signUp: Boolean = true): Pair<NewHubSetupActivity, () -> Fragment> {
        // Before the activity opens, the cloud reports that the serial does not exist yet.
        cloud.put("devices/setup/$serial", """{"exists": false}""")
        // The account gets no alarms ("[]"); the hub is introduced by its serial number.
        val (activity, page) = start(NewHubSetupActivity.createIntent(app, serial), "[]", signUp)
        waitUntil { page() is DeviceIntroFragment }
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is PositionAlarmHubFragment }
        // Continue is clicked twice: once on the introduction and once on the page for placing the
        // hub.
        click(page().requireView(), app.getString(R.string.continue_button))
        toTheConnectionChoice(page)
        return activity to page
    }

    /** From the hub's house page: the first house, Cabin, chosen; on to the choice of the hub's connection. */
    private fun toTheConnectionChoice(page: () -> Fragment) {
        // The wait also needs "Cabin" to be shown, because clicking Continue before the houses
        // have loaded would have no house to take.
        waitUntil { page() is ChooseHouseForAlarmHubFragment && "Cabin" in texts(page().requireView()) }
        click(page().requireView(), "Continue")
        // The wait also needs the Ethernet option to be shown, so callers can click it straight
        // away.
        waitUntil { page() is SelectInternetConnectionTypeFragment && app.getString(R.string.networkConnectionTypeEthernet) in texts(page().requireView()) }
    }

    /** A new account ([signUp]) with the house Cabin (H1) and the [alarms] given, and the hub's setup opened by [intent]. */
    private fun start(intent: Intent, alarms: String, signUp: Boolean = true): Pair<NewHubSetupActivity, () -> Fragment> {
        if (signUp) {
            // The app is brought to level 1 before its config and current user are set.
            Luna.getApp().initToLevel(1)
            // The account is created on the cloud, and its token and user ID become the app's
            // session.
            val account = JsonParser.parseString(send("users", "POST", """{"email":"ana@example.com","password":"secret1"}""", null)).asJsonObject
            val token = account["accessToken"].asString
            LunaConfig.getConfig().accessToken = token
            User.setCurrentUser(User(account["userId"].asString))
            // House H1, named Cabin, is the account's only house, so it is the first one the house
            // page shows.
            send("houses", "POST", """{"HouseID":"H1","HouseName":"Cabin"}""", token)
            // The user's alarm list is replaced with the given JSON, for example KITS or "[]".
            send("users/alarms/mine", "PUT", alarms, token)
        }
        val activity = Robolectric.buildActivity(NewHubSetupActivity::class.java, intent).setup().get()
        val navHost = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        // The lambda reads the primary navigation fragment anew on each call; `!!` throws while no
        // page is shown.
        return activity to { navHost.childFragmentManager.primaryNavigationFragment!! }
    }

    private fun send(path: String, method: String, json: String, token: String?): String {
        // A JSON body is sent with every method used here, POST and PUT alike.
        val request = Request.Builder().url(cloud.baseUrl() + path).method(method, json.toRequestBody("application/json".toMediaType()))
        // The token is sent as "x-access-token" only when given; creating the account sends none.
        token?.let { request.header("x-access-token", it) }
        // `use` closes the response once it has been read; a response with no body throws.
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    private companion object {
        /** An alarm hub's serial number (its code "H1"). */
        const val SERIAL = "H1TEST0001"
        /** The user's alarms: a hub kit without a house yet (K1), and one in another house. */
        const val KITS = """[{"alarmID":"K1","serialNumber":"H1KIT0001","houseID":""},{"alarmID":"K2","serialNumber":"H1KIT0002","houseID":"H9"}]"""
        /**
         * The Bluetooth address the answered scans report and the GATT interceptor is set on.
         */
        const val HUB_ADDRESS = "00:11:22:33:44:55"
    }
}
