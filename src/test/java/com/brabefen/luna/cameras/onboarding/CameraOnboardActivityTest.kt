/*
 * Tests the camera onboarding activity. Some tests open it straight for a serial with a given
 * setup flow: the introduction screen, a camera owned elsewhere, the registration and clean-up
 * rules of the view model, and the Wi-Fi failures without the camera's key. The long test drives
 * two cameras from the add-device screen through the scanner, registration, house, place, name,
 * access point and home network password. It checks each camera's network and the cloud's doorbell
 * record. The main looper is stepped by hand with stepUntil. System properties point the app at
 * the local PubNub and camera setup servers and are cleared in finally blocks.
 */
package com.brabefen.luna.cameras.onboarding

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.os.Looper
import android.net.wifi.WifiManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.dagger.DataStreamModule
import com.brabefen.luna.database.syncLocksFromCloud
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CameraStandIn
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.PubNubServiceStandIn
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.texts
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType
import com.brabefen.luna.ui.premium.SubscriptionViewModel
import com.brabefen.luna.ui.setup.reskin.AddDeviceActivityReskinned
import com.brabefen.luna.ui.setup.reskin.BarcodeScannerActivity
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadow.api.Shadow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The camera onboarding, opened as the add-device screen opens it for a camera's serial number:
 * its first screen, a camera owned already, and the view model's registration and failure rules; and cameras set up
 * from the add-device screen on camera stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class CameraOnboardActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val serial = "D6ABC12345"

    /**
     * The setup flow given here decides which screen the activity opens on.
     */
    private fun open(setupFlow: String): CameraOnboardActivity {
        Luna.getApp().initToLevel(1)
        val resources = SetupResourcesResponse(setupFlow = setupFlow)
        val intent = CameraOnboardActivity.createIntent(ApplicationProvider.getApplicationContext(), serial, resources)
        return Robolectric.buildActivity(CameraOnboardActivity::class.java, intent).setup().get()
    }

    @Test
    fun anAvailableCameraOpensOnItsIntroductionAndIsOfferedNoSubscription() {
        val activity = open("availableToProvision")
        val subscription = ViewModelProvider(activity)[SubscriptionViewModel::class.java]
        // Waits until the subscription view model has decided; for this flow it decides there is
        // no subscription.
        waitUntil(250) { subscription.subscriptionViewState.value != null }
        assertEquals(SubscriptionViewModel.SubscriptionViewState.Unavailable, subscription.subscriptionViewState.value)
        waitUntil(250) { texts(activity.window.decorView).any { it.contains(serial) } }
        assertTrue(texts(activity.window.decorView).any { it.contains("Device intro registration instructions $serial") })
        val onboarding = ViewModelProvider(activity)[CameraOnboardViewModel::class.java]
        // Opening the activity doesn't start Wi-Fi provisioning.
        assertEquals(CameraOnboardViewModel.WifiProvisioningState.Init, onboarding.wifiProvisioningState.value)
    }

    @Test
    fun aCameraOwnedBySomeoneElseIsShownAsAlreadyRegistered() {
        val activity = open("deviceOwnedBySomeoneElse")
        waitUntil(250) { texts(activity.window.decorView).isNotEmpty() }
        assertTrue(texts(activity.window.decorView).any { it.contains("Camera already onboarded info") })
    }

    @Test
    fun aRegisteredCameraIsRemovedAgainWhenTheSetupIsQuit() {
        val activity = open("availableToProvision")
        val vm = ViewModelProvider(activity)[CameraOnboardViewModel::class.java]
        vm.setHouseInfo("Home", "H1")
        vm.setCameraName("Porch")
        // Registers the camera in H1 and returns its id, which is also kept as the camera being
        // onboarded.
        val id = runBlocking { vm.addCameraToHouse("signature") }
        assertNotNull(id)
        assertEquals(id, Prefs.getCameraBeingOnboarded())

        // Quitting the setup removes the registered camera; the kept id is cleared and the
        // activity finishes.
        vm.cleanUp(activity)
        waitUntil(250) { vm.onBoardingCleanUpState.value == CameraOnboardViewModel.OnboardingCleanUpState.Done }
        assertNull(Prefs.getCameraBeingOnboarded())
        waitUntil(250) { activity.isFinishing }
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutTheCamerasKeyTheWifiSetupFails() {
        val vm = ViewModelProvider(open("availableToProvision"))[CameraOnboardViewModel::class.java]
        // No camera answers here, so fetching its public key fails with the Wi-Fi "other" error.
        vm.getCameraPubKey()
        waitUntil(250) { vm.wifiProvisioningState.value is CameraOnboardViewModel.WifiProvisioningState.Failure }
        val failure = vm.wifiProvisioningState.value as CameraOnboardViewModel.WifiProvisioningState.Failure
        assertEquals(WifiFailureType.WIFI_OTHER_ERROR, (failure.error as CameraWifiProvisioningError).failureType)

        // Without a key, setting up Wi-Fi fails with an IllegalStateException.
        vm.setupCamera("HomeNet", "secret")
        waitUntil(250) { (vm.wifiProvisioningState.value as? CameraOnboardViewModel.WifiProvisioningState.Failure)?.error is IllegalStateException }
        assertTrue((vm.wifiProvisioningState.value as CameraOnboardViewModel.WifiProvisioningState.Failure).error is IllegalStateException)
    }

    /**
     * From the add-device screen, two cameras are set up at places of two houses: the serial typed into the scanner,
     * the registration, house, place and name, the phone joining the camera's access point, and the home network's
     * password. The first camera refuses a wrong password, which is then typed again. Each camera reports in on the
     * home network, and its setup goes on to the installation guide.
     */
    @Test
    fun twoCamerasJoinTheHomeNetworkAtPlacesOfTwoHousesAndAWrongPasswordIsTypedAgain() {
        val app = ApplicationProvider.getApplicationContext<Luna>()
        // The cameras' live channels are on the PubNub stand-in.
        val pubnub = PubNubServiceStandIn(0).apply { start() }
        // The PubNub origin points at the local service's port, with test keys, so the cameras'
        // channels stay local.
        val settings = mapOf(DataStreamModule.PUBNUB_ORIGIN_PROPERTY to "127.0.0.1:${pubnub.port()}",
            DataStreamModule.PUBNUB_PUBLISH_KEY_PROPERTY to "pub-test", DataStreamModule.PUBNUB_SUBSCRIBE_KEY_PROPERTY to "sub-test")
        // Set as system properties, and cleared in the outer finally block so no later test
        // inherits them.
        settings.forEach { (key, value) -> System.setProperty(key, value) }

        try {
            // Syncs the user's data from the cloud and gives the id used as the first house.
            val home = syncLocksFromCloud(cloud, "ana@example.com")
            // Creates a second house, Cabin, through the API with the app's access token and reads
            // its HouseID, so the two cameras go to different houses.
            val cabin = JsonParser.parseString(OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "houses")
                .header("x-access-token", LunaConfig.getConfig().accessToken!!).post("""{"HouseName":"Cabin"}""".toRequestBody("application/json".toMediaType()))
                .build()).execute().use { it.body!!.string() }).asJsonObject["HouseID"].asString
            // Each house has one place, so the camera's place can be checked against its house.
            cloud.put("houses/$home/locations", """[{"locationID":"L-porch","locationName":"Porch"}]""")
            cloud.put("houses/$cabin/locations", """[{"locationID":"L-garden","locationName":"Garden"}]""")
            // Location permission is granted, since the Wi-Fi scan screens ask for it.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

            // n is 0 for the first camera and 1 for the second. It picks the house, place, network
            // id and the wrong-password pass.
            for ((n, serial) in listOf("D6CAM00001", "D4CAM00002").withIndex()) {
                val camera = CameraStandIn(serial, "HomeNet", "secret12")
                // The camera's setup server starts on the given port, and its root is handed to
                // the app through a system property.
                System.setProperty("luna.camera.setupRoot", camera.startSetupServer(0))
                // The cloud reports each serial as available, so both setups take the registration
                // path.
                cloud.put("devices/setupresources/$serial", """{"setupFlow":"availableToProvision"}""")
                // The phone sees the camera's access point beside the home network, and joins it when the app asks.
                val wifi = app.getSystemService(WifiManager::class.java)
                // The camera's access point is listed beside HomeNet. Its BSSID ends in n, so the
                // two cameras' access points differ.
                shadowOf(wifi).setScanResults(listOf(
                    ShadowScanResult.newInstance("Camera-$serial", "02:00:00:00:00:0$n", "", -40, 2412),
                    ShadowScanResult.newInstance("HomeNet", "02:00:00:00:01:00", "[WPA2-PSK]", -50, 2412)))
                val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
                // A distinct network per camera (10 and 11), whose Wi-Fi info names the camera's
                // access point.
                val ap = ShadowNetwork.newInstance(10 + n)
                val apInfo = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Camera-$serial") }
                connectivity.setNetworkCapabilities(ap, ShadowNetworkCapabilities.newInstance().also {
                    Shadow.extract<ShadowNetworkCapabilities>(it).setTransportInfo(apInfo)
                })
                // Tells every registered network callback the access point is available, copying
                // the list first in case a callback unregisters during the loop.
                val phone = { connectivity.networkCallbacks.toList().forEach { it.onAvailable(ap) } }
                try {
                    val activity = openFromAddDevice(serial)
                    stepUntil(20) { app.getString(R.string.continue_button) in texts(activity) }
                    click(activity, app.getString(R.string.continue_button))
                    val house = if (n == 0) "Home" else "Cabin"
                    // Registering waits for the user's houses to be known.
                    stepUntil(20, step = { app.getString(R.string.device_intro_accept_and_register).let { if (it in texts(activity)) click(activity, it) } }) {
                        house in texts(activity)
                    }
                    click(activity, house)
                    // This screen's button is matched by its literal text rather than a string
                    // resource.
                    clickEnabled(activity, "Continue")
                    val place = if (n == 0) "Porch" else "Garden"
                    stepUntil(20) { place in texts(activity) }
                    click(activity, place)
                    clickEnabled(activity, app.getString(R.string.common_button_text_continue))
                    stepUntil(20) { app.getString(R.string.subtitle_name_device) in texts(activity) }
                    click(activity, app.getString(R.string.continue_button))
                    stepUntil(20) { app.getString(R.string.ep_provisioning_location_permissions_title) in texts(activity) }
                    click(activity, app.getString(R.string.all_continue))
                    val vm = ViewModelProvider(activity)[CameraOnboardViewModel::class.java]
                    // Only the first camera gets the wrong password, so the retry path runs once.
                    if (n == 0) {
                        giveHomeNetwork(activity, phone, "wrong-key")
                        stepUntil(40) { app.getString(R.string.lbl_setup_wifi_try_again) in texts(activity) }
                        // After the refused password, the camera has joined no network and no
                        // doorbell id is registered.
                        assertNull(camera.network)
                        assertNull(vm.doorbellId)
                        click(activity, app.getString(R.string.lbl_setup_wifi_try_again))
                    }
                    giveHomeNetwork(activity, phone, "secret12")
                    // The full provisioning, from joining through the camera reporting in, gets
                    // the longest wait.
                    stepUntil(120) { vm.wifiProvisioningState.value == CameraOnboardViewModel.WifiProvisioningState.Success }
                    assertEquals(CameraOnboardViewModel.WifiProvisioningState.Success, vm.wifiProvisioningState.value)
                    assertEquals("HomeNet", camera.network)
                    val record = JsonParser.parseString(cloud.get("doorbells/" + vm.doorbellId)).asJsonObject
                    // The cloud record must hold this camera's serial, house, place, online status
                    // and network, in that order.
                    assertEquals(listOf(serial, if (n == 0) home else cabin, if (n == 0) "L-porch" else "L-garden", "doorbell_call_status_online", "HomeNet"),
                        listOf("serialNumber", "HouseID", "locationID", "status", "networkSSID").map { record[it].asString })
                    stepUntil(20) { app.getString(2132087073) in texts(activity) }
                    assertTrue(app.getString(2132087073) in texts(activity))
                } finally {
                    // Cleared so the next camera sets its own setup root.
                    System.clearProperty("luna.camera.setupRoot")
                    camera.stop()
                }
            }
        } finally {
            settings.keys.forEach(System::clearProperty)
            pubnub.stop()
        }
    }

    /** The add-device screen's scanner takes [serial] typed by hand and checks it with the cloud; the setup it opens. */
    private fun openFromAddDevice(serial: String): CameraOnboardActivity {
        // Opens the add-device screen, answers its scanner by hand, and opens the setup activity
        // the add-device screen starts.
        val app = ApplicationProvider.getApplicationContext<Luna>()
        val addDevice = Robolectric.buildActivity(AddDeviceActivityReskinned::class.java, AddDeviceActivityReskinned.createIntent(app)).setup()
        // The add-device screen starts the scanner for a result; that intent is needed to return
        // the result later.
        val scanning = shadowOf(addDevice.get()).nextStartedActivityForResult
        val scanner = Robolectric.buildActivity(BarcodeScannerActivity::class.java, scanning.intent).setup().get()
        stepUntil(20) { app.getString(R.string.enter_manually) in texts(scanner) }
        click(scanner, app.getString(R.string.enter_manually))
        // Retried until the text field exists, since type returns false before the field is
        // composed.
        stepUntil(20) { type(scanner, serial) }
        // Continue is tapped again until the scanner finishes, since the cloud check of the serial
        // may not be done at the first tap.
        stepUntil(20, step = { click(scanner, app.getString(R.string.text_continue)) }) { scanner.isFinishing }
        // Hands the scanner's result code and intent back as the result of the intent that started
        // it.
        shadowOf(addDevice.get()).receiveResult(scanning.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        addDevice.pause().resume()
        // The setup intent the add-device screen started after taking the result.
        val setup = shadowOf(addDevice.get()).nextStartedActivityForResult.intent
        return Robolectric.buildActivity(CameraOnboardActivity::class.java, setup).setup().get()
    }

    /** The camera is looked for and joined ([phone]), then the home network is picked and [password] typed. */
    private fun giveHomeNetwork(activity: Activity, phone: () -> Unit, password: String) {
        // The phone is joined to the camera until HomeNet is listed and no Connect button shows,
        // meaning the network list is shown rather than the password step.
        stepUntil(20, step = phone) { texts(activity).let { "HomeNet" in it && activity.getString(R.string.connect) !in it } }
        click(activity, "HomeNet")
        stepUntil(20) { type(activity, password) }
        clickEnabled(activity, activity.getString(R.string.connect))
    }

    /** Taps the button showing [text] once the screen has enabled it. */
    private fun clickEnabled(activity: Activity, text: String) {
        // Finds the node showing the text, then walks up its parents to the first node that can be
        // clicked.
        fun button() = nodes(activity.window.decorView)
            .firstOrNull { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } }
            ?.let { generateSequence(it) { n -> n.parent }.firstOrNull { n -> SemanticsActions.OnClick in n.config } }
        // Taps only once the button is no longer marked disabled, since an early tap would be
        // lost.
        stepUntil(20) { button()?.let { SemanticsProperties.Disabled !in it.config } == true }
        click(activity, text)
    }

    /** Types [text] into the screen's text field; false while there is none. */
    private fun type(activity: Activity, text: String): Boolean {
        // The first node that can set text counts as the field; returns false when there is none
        // yet.
        val field = nodes(activity.window.decorView).firstOrNull { SemanticsActions.SetText in it.config } ?: return false
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        return true
    }

    /**
     * Runs the main looper a task at a time (the setup's spinners never let it idle), moving to the next task when it
     * idles, until [done] holds or [seconds] pass; [step] runs before each check.
     */
    private fun stepUntil(seconds: Int, step: () -> Unit = {}, done: () -> Boolean) {
        // Drives the main looper directly, because it never goes idle while the setup's spinners
        // run.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000L
        // step and done run at most once every 50 ms, with looper tasks run in between.
        var check = 0L
        while (System.currentTimeMillis() < end) {
            if (System.currentTimeMillis() >= check) {
                step()
                if (done()) return
                check = System.currentTimeMillis() + 50
            }
            // Runs one queued task if there is one. Otherwise it jumps the clock to the next
            // scheduled task, or sleeps 2 ms so other threads can post work.
            if (!looper.isIdle) looper.runOneTask()
            else if (looper.nextScheduledTaskTime > Duration.ZERO) looper.runToNextTask() else Thread.sleep(2)
        }
        // The time ran out before done held.
        throw AssertionError("Not reached in $seconds s")
    }
}
