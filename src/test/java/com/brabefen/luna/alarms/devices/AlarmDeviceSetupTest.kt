package com.brabefen.luna.alarms.devices

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.alarms.MockAlarmDevices
import com.brabefen.luna.alarms.data.dto.devices.AlarmHubDto
import com.brabefen.luna.alarms.devices.choosehub.ChooseHubFragment
import com.brabefen.luna.alarms.hub_setup.ChooseHouseForAlarmHubFragment
import com.brabefen.luna.alarms.hub_setup.HubSuccessfullySetupFragment
import com.brabefen.luna.alarms.hub_setup.PositionAlarmHubFragment
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.hub_setup.internet_connection.ConnectEthernetCableFragment
import com.brabefen.luna.alarms.hub_setup.internet_connection.SelectInternetConnectionTypeFragment
import com.brabefen.luna.click
import com.brabefen.luna.dagger.DataStreamModule
import com.brabefen.luna.model.User
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.PubNubServiceStandIn
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.premium.PremiumWebviewActivity
import com.brabefen.luna.ui.setup.NewHubSetupActivity
import com.brabefen.luna.waitUntil
import com.google.gson.Gson
import com.google.gson.JsonObject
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
 * An alarm device's setup past its introduction, from the add-device screen's serial number: the user's hubs, the
 * house chosen, the device's location and name, and its registration on the hub's alarm.
 */
@RunWith(RobolectricTestRunner::class)
class AlarmDeviceSetupTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * A getter, so each use asks ApplicationProvider anew instead of holding a context taken at
     * construction.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun aContactJoinsTheChosenHousesHubWhereAndAsNamed() {
        // chooseHouse stops at the location page; registerAtThePorch carries the setup on and
        // returns the device last stored under alarms/A1/devices.
        val device = registerAtThePorch(chooseHouse(HUB))
        assertEquals(listOf(SERIAL, "Porch", "indoor_contact"), listOf("serialNumber", "location", "type").map { device[it].asString })
        // With no area chosen, the device is stored with every area the hub lists, in the hub's
        // own order.
        assertEquals(HUB.areas, device["areaIDs"].asJsonArray.map { it.asString })
    }

    @Test
    fun onAHubWithAreasTheContactGuardsTheAreaChosen() {
        val areas = listOf("R1" to "Downstairs", "R2" to "Upstairs")
            .map { (id, name) -> MockAlarmDevices.mockSecurityArea.copy(alarmId = "A1", areaId = id, name = name) }
        // The areas must be stored before chooseHouse, so that the area chooser can show their
        // names.
        cloud.put("alarms/A1/areas", Gson().toJson(areas))
        val page = chooseHouse(HUB.copy(areas = listOf("R1", "R2")))
        // A hub with two areas routes the setup through the area chooser before the location page;
        // choosing Upstairs must store R2 alone.
        waitUntil { page() is ChooseSecurityAreaFragment && "Upstairs" in texts(page().requireView()) }
        click(page().requireView(), "Upstairs")
        assertEquals(listOf("R2"), registerAtThePorch(page)["areaIDs"].asJsonArray.map { it.asString })
    }

    @Test
    fun aRegisteredContactPairsWhenItsHubAnnouncesItAndAnotherDeviceIsOffered() {
        val page = chooseHouse(HUB)
        registerAtThePorch(page)
        pairAsTheHubAnnouncesIt(page)
        click(page().requireView(), app.getString(R.string.core_ui_continue))
        leaveTheInstalledPage(page)
    }

    @Test
    fun aMotionSensorIsRegisteredPairedAndInstalled() {
        val page = chooseHouse(HUB, MOTION_SERIAL)
        assertEquals("alarm_pir_indoor", registerAtThePorch(page)["type"].asString)
        pairAsTheHubAnnouncesIt(page)
        click(page().requireView(), app.getString(R.string.core_ui_continue))
        leaveTheInstalledPage(page)
    }

    @Test
    fun aPairedKeypadTakesTheUsersCodeThenItsInstallationPage() {
        val page = chooseHouse(HUB, KEYPAD_SERIAL)
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "alarms/A1/credentials")
            .post("""{"userID":"${User.currentUser().userID}","credentials":[{"type":"pincode","pin":"1234"}]}""".toRequestBody(JSON)).build())
            .execute().close()
        registerAtThePorch(page)
        pairAsTheHubAnnouncesIt(page)
        click(page().requireView(), app.getString(R.string.core_ui_continue))
        // A lambda, so each call reads the current semantics tree instead of a node captured
        // before focus or recomposition.
        val field = { nodes(page().requireView()).firstOrNull { SemanticsActions.SetText in it.config } }
        // Text is typed only once the field reports focus, so the typed value is not lost.
        waitUntil { page() is DigitalPersonalCodeFragment && field()?.config?.getOrElse(SemanticsProperties.Focused) { false } == true }
        // The SetText action is invoked directly, since the test drives the semantics tree and has
        // no keyboard.
        field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("4321"))
        waitUntil(tries = 5) { false }
        // The check button comes last on the page.
        nodes(page().requireView()).last { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        waitUntil { page() is DeviceInstalledFragment }
        val saved = JsonParser.parseString(cloud.get("alarms/A1/users/${User.currentUser().userID}/credentials")).asJsonObject
        assertEquals("4321", saved.getAsJsonArray("credentials")[0].asJsonObject["pin"].asString)
        leaveTheInstalledPage(page)
    }

    @Test
    fun twoButtonsKeepTheUseChosenForEachThenTheirSetupGoesOnAsASensors() {
        // This seeds the same cloud state as chooseHouse, but only once, because the loop below
        // starts two setups on the same account.
        signIn(hubs = listOf(HUB))
        cloud.put("alarms/A1", Gson().toJson(HUB))
        cloud.put("houses/H1", """{"HouseID":"H1","HouseName":"Cabin","imageInfo":$IMAGE}""")
        cloud.put("houses/H1/locations", """[{"locationID":"L1","locationName":"Porch"}]""")
        lateinit var page: () -> Fragment
        // Each button is set up in turn with its own use: the panic button text first, then the
        // doorbell text. After the loop, page reads the second setup's pages.
        for ((serial, use) in listOf(BUTTON_SERIAL to R.string.alarms_device_name_panic_button, "N1TEST0002" to R.string.doorbell_button_notification)) {
            page = start(serial)
            click(page().requireView(), app.getString(R.string.continue_button))
            // The use chooser comes only for buttons, between the introduction and the hub
            // chooser.
            waitUntil { page() is MountYourDeviceButtonConfigurationFragment && app.getString(use) in texts(page().requireView()) }
            click(page().requireView(), app.getString(use))
            waitUntil { page() is ChooseHubFragment && "Cabin" in texts(page().requireView()) }
            click(page().requireView(), "Cabin")
            assertEquals(listOf(serial, "button"), registerAtThePorch(page).let { d -> listOf(d["serialNumber"].asString, d["type"].asString) })
        }
        val devices = JsonParser.parseString(cloud.get("alarms/A1/devices")).asJsonArray.map { it.asJsonObject }
        // The first stored button, set up as a panic button, must have panicAlarmEnabled true; the
        // second, set up for the doorbell, false.
        assertEquals(listOf(true, false), devices.map { it["panicAlarmEnabled"].asBoolean })
        // Only the second button goes on to pairing; the first stays registered.
        pairAsTheHubAnnouncesIt(page)
        click(page().requireView(), app.getString(R.string.core_ui_continue))
        leaveTheInstalledPage(page)
    }

    /** Another hub set up meanwhile (whose page the app then holds): "not now" at the setup's end opens the device's own hub's page. */
    @Test
    fun afterAHubsSetupNotNowAtTheDevicesSetupEndOpensItsOwnHubsSubscriptionPage() {
        // The device setup is left at the location page while a separate hub setup, for house
        // Lodge, runs to its done page.
        val page = chooseHouse(HUB)
        setUpAHubInTheLodge()
        // Finishing the Lodge hub points the shared subscriptions URL at HUB_SERIAL. By the end of
        // its own setup, the device must point it back at its own hub's serial.
        waitUntil { SubscriptionsEventBus.fullSubscriptionsUrl.value.startsWith(cloud.baseUrl() + "subscriptions/monitoring/$HUB_SERIAL") }
        registerAtThePorch(page)
        pairAsTheHubAnnouncesIt(page)
        click(page().requireView(), app.getString(R.string.core_ui_continue))
        leaveTheInstalledPage(page)
        waitUntil { SubscriptionsEventBus.fullSubscriptionsUrl.value.startsWith(cloud.baseUrl() + "subscriptions/monitoring/${HUB.serial}") }
        click(page().requireView(), app.getString(R.string.button_not_now))
        // nextStartedActivity gives each started intent once and then null, so the sequence skips
        // earlier launches until it finds the premium web view. If that view was never started,
        // first() throws.
        val opened = generateSequence { shadowOf(page().requireActivity()).nextStartedActivity }
            .first { it.component?.className == PremiumWebviewActivity::class.java.name }
        // The URL must name this device's hub serial and carry a token query parameter.
        assertTrue(opened.getStringExtra("com.brabefen.luna.url")!!.startsWith(cloud.baseUrl() + "subscriptions/monitoring/${HUB.serial}?token="))
    }

    @Test
    fun anArmedHubTakesNoDeviceUntilItIsDisarmed() {
        val status = HUB.alarmStatus!!
        // Every area's arm state is set to armed, which must stop the setup at the armed-alarm
        // error page.
        val page = chooseHouse(HUB.copy(alarmStatus = status.copy(areaArmState = status.areaArmState!!.map { it.copy(state = "ARM_STATE_ARMED") })))
        waitUntil { page() is ErrorAlarmIsArmedFragment }
        assertTrue(app.getString(R.string.alarm_setup_error_alarm_armed_title) in texts(page().requireView()))
        // Storing the unarmed hub again before Try again lets the retry pass the armed check.
        cloud.put("alarms/A1", Gson().toJson(HUB))
        click(page().requireView(), app.getString(R.string.try_again))
        waitUntil { page() is ChooseHubFragment && "Cabin" in texts(page().requireView()) }
        click(page().requireView(), "Cabin")
        assertTrue(registerAtThePorch(page)["serialNumber"].asString == SERIAL)
    }

    @Test
    fun withoutAHubTheSetupAsksForOneFirst() {
        signIn(hubs = emptyList())
        val page = start()
        click(page().requireView(), app.getString(R.string.continue_button))
        // With no hub on the account, Continue leads to the hub-installed check, whose text
        // describes a hub setup.
        waitUntil { page() is AlarmHubInstalledCheckFragment && app.getString(R.string.quit_dialog_hub_setup_description) in texts(page().requireView()) }
        assertTrue(app.getString(R.string.quit_dialog_hub_setup_description) in texts(page().requireView()))
    }

    @Test
    fun hubsWhoseHouseFailsToLoadAreAskedForAgain() {
        // House H1 is not stored yet, so loading the hub's house fails and the error text appears.
        signIn(hubs = listOf(HUB))
        val page = start()
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { app.getString(R.string.alarm_devices_error) in texts(page().requireView()) }
        // Storing the house now makes the retry load it, and Cabin is listed.
        cloud.put("houses/H1", """{"HouseID":"H1","HouseName":"Cabin","imageInfo":$IMAGE}""")
        click(page().requireView(), app.getString(R.string.try_again))
        waitUntil { page() is ChooseHubFragment && "Cabin" in texts(page().requireView()) }
        assertTrue("Cabin" in texts(page().requireView()))
    }

    /**
     * From the registration-done page: the battery tab, then the pairing while the hub's channel (on the PubNub
     * stand-in) announces the new device, up to the paired page. The pairing page's progress bar never lets the looper
     * idle: it is stepped a task at a time.
     */
    /** The installed page, once shown, leads on to the offer of another device. */
    private fun leaveTheInstalledPage(page: () -> Fragment) {
        waitUntil { page() is DeviceInstalledFragment }
        click(page().requireView(), app.getString(R.string.alarm_setup_hub_installed_button))
        waitUntil { page() is SetUpAnotherDeviceFragment }
        assertTrue(page() is SetUpAnotherDeviceFragment)
    }

    private fun pairAsTheHubAnnouncesIt(page: () -> Fragment) {
        val pubnub = PubNubServiceStandIn(0).apply { start() }
        val settings = mapOf(DataStreamModule.PUBNUB_ORIGIN_PROPERTY to "127.0.0.1:${pubnub.port()}",
            DataStreamModule.PUBNUB_PUBLISH_KEY_PROPERTY to "pub-test", DataStreamModule.PUBNUB_SUBSCRIBE_KEY_PROPERTY to "sub-test")
        settings.forEach { (key, value) -> System.setProperty(key, value) }
        try {
            click(page().requireView(), app.getString(R.string.core_ui_continue))
            waitUntil { page() is RemoveBatteryTabFragment }
            click(page().requireView(), app.getString(R.string.core_ui_continue))
            val looper = shadowOf(Looper.getMainLooper())
            // There are at most 30000 steps. On each one, the main looper runs a single queued
            // task; when it is idle, the thread sleeps 2 ms so that background threads can post
            // work.
            for (step in 0 until 30000) {
                if (page() is DeviceSuccessfullyPairedToTheHubFragment) break
                // NEW_DEVICE is republished every 500 steps, starting at step 0, so a subscription
                // that opens after an earlier publish still receives one.
                if (step % 500 == 0) pubnub.publish(HUB.pubsubChannel!!, JsonParser.parseString("""{"status":"NEW_DEVICE"}"""), "hub")
                if (looper.isIdle) Thread.sleep(2) else looper.runOneTask()
            }
            assertTrue(page() is DeviceSuccessfullyPairedToTheHubFragment)
            waitUntil { app.getString(R.string.core_ui_continue) in texts(page().requireView()) }
        } finally {
            settings.keys.forEach(System::clearProperty)
            pubnub.stop()
        }
    }

    /** The user's one [hub] in house Cabin, chosen on the hub chooser that the contact's introduction leads to. */
    private fun chooseHouse(hub: AlarmHubDto, serial: String = SERIAL): () -> Fragment {
        // A fresh account holds this one hub, and alarm A1 and house H1 are stored for the chooser
        // to load.
        signIn(hubs = listOf(hub))
        cloud.put("alarms/A1", Gson().toJson(hub))
        cloud.put("houses/H1", """{"HouseID":"H1","HouseName":"Cabin","imageInfo":$IMAGE}""")
        cloud.put("houses/H1/locations", """[{"locationID":"L1","locationName":"Porch"}]""")
        val page = start(serial)
        // Continue on the introduction leads to the hub chooser, which lists each hub by its house
        // name.
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is ChooseHubFragment && "Cabin" in texts(page().requireView()) }
        click(page().requireView(), "Cabin")
        return page
    }

    /** From the location page: the Porch, the name offered, and the registration; the device the alarm now holds last. */
    private fun registerAtThePorch(page: () -> Fragment): JsonObject {
        // Each click waits for its page first, since navigation and loading finish on later looper
        // turns.
        waitUntil { page() is DeviceLocationFragment && "Porch" in texts(page().requireView()) }
        click(page().requireView(), "Porch")
        click(page().requireView(), app.getString(R.string.common_button_text_continue))
        waitUntil { page() is NameDeviceFragment }
        click(page().requireView(), app.getString(R.string.continue_button))
        waitUntil { page() is DeviceRegistrationCompletedFragment }
        assertTrue(page() is DeviceRegistrationCompletedFragment)
        // The newest entry is returned; in the two-button test, the second call therefore reads
        // the second button.
        return JsonParser.parseString(cloud.get("alarms/A1/devices")).asJsonArray.last().asJsonObject
    }

    /** The setup opened as the add-device screen opens it, for an unregistered device ([serial]: a contact), up to its introduction. */
    private fun start(serial: String = SERIAL): () -> Fragment {
        // The setup lookup for this serial is stored with exists false before the activity starts.
        cloud.put("devices/setup/$serial", """{"exists": false}""")
        val intent = NewHubSetupActivity.createIntent(app, serial)
        val activity = Robolectric.buildActivity(NewHubSetupActivity::class.java, intent).setup().get()
        // The NavHostFragment sits among the activity's top-level fragments; the setup's pages are
        // its children.
        val navHost = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment
        // A lambda, because the primary fragment changes with each navigation; callers re-read it
        // instead of holding a fragment.
        val page = { navHost.childFragmentManager.primaryNavigationFragment!! }
        waitUntil { navHost.childFragmentManager.primaryNavigationFragment is DeviceIntroFragment }
        return page
    }

    /** A hub ([HUB_SERIAL]) set up by cable in the user's new house Lodge, up to its done page. */
    private fun setUpAHubInTheLodge() {
        // The Lodge house is created with the signed-in account's token, so that the hub setup's
        // house chooser lists it.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "houses").header("x-access-token", LunaConfig.getConfig().accessToken!!)
            .post("""{"HouseID":"H2","HouseName":"Lodge"}""".toRequestBody(JSON)).build()).execute().close()
        val page = start(HUB_SERIAL)
        // The hub setup passes both its introduction and its position page with the same continue
        // button.
        for (next in listOf(DeviceIntroFragment::class, PositionAlarmHubFragment::class)) {
            waitUntil { next.isInstance(page()) }
            click(page().requireView(), app.getString(R.string.continue_button))
        }
        waitUntil { page() is ChooseHouseForAlarmHubFragment && "Lodge" in texts(page().requireView()) }
        click(page().requireView(), "Continue")
        waitUntil { page() is SelectInternetConnectionTypeFragment && app.getString(R.string.networkConnectionTypeEthernet) in texts(page().requireView()) }
        click(page().requireView(), app.getString(R.string.networkConnectionTypeEthernet))
        waitUntil { page() is ConnectEthernetCableFragment }
        // The connected status is stored under the ID that the view model holds for the new hub,
        // so the check after the click finds the hub online.
        cloud.put("alarms/" + (page().requireActivity() as NewHubSetupActivity).viewModel.currentHub.ID, """{"status":{"connected":true}}""")
        click(page().requireView(), app.getString(R.string.i_have_connected))
        waitUntil { page() is HubSuccessfullySetupFragment }
    }

    /** A new account signed in, whose alarms are [hubs]. */
    private fun signIn(hubs: List<Any>) {
        // Init level 1 is reached first. The new account's token and user id then become the app's
        // config and current user.
        Luna.getApp().initToLevel(1)
        val account = OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"email":"ana@example.com","password":"secret1"}""".toRequestBody(JSON)).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        LunaConfig.getConfig().accessToken = account["accessToken"].asString
        User.setCurrentUser(User(account["userId"].asString))
        // The account's alarm list is replaced by [hubs] with a PUT, so an empty list leaves the
        // user with no hub.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "users/alarms/mine")
            .header("x-access-token", account["accessToken"].asString).put(Gson().toJson(hubs).toRequestBody(JSON)).build())
            .execute().close()
    }

    private companion object {
        /** An indoor door contact's serial number (its code "O1"). */
        const val SERIAL = "O1TEST0001"
        /** An indoor motion sensor's (its code "T1"). */
        const val MOTION_SERIAL = "T1TEST0001"
        /** An alarm keypad's (its code "P1"). */
        const val KEYPAD_SERIAL = "P1TEST0001"
        /** An alarm hub's (its code "H1"). */
        const val HUB_SERIAL = "H1TEST0001"
        /** A button's (its code "N1"). */
        const val BUTTON_SERIAL = "N1TEST0001"
        /**
         * The serial, pubsubChannel, areas and alarm status come from the mock hub; only the alarm
         * and house ids are set, to A1 and H1.
         */
        val HUB = MockAlarmDevices.alarmHubDto.copy(alarmId = "A1", houseId = "H1")
        /**
         * This image record is embedded in every house stored by these tests.
         */
        const val IMAGE = """{"bytes":1,"createdAt":"2026-01-01T00:00:00Z","etag":"e","format":"png","height":1,"secureUrl":"u","url":"u","width":1}"""
        val JSON = "application/json".toMediaType()
    }
}
