package com.brabefen.luna.keypads.setupFlows

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.keypads.IKeypadSetup
import com.brabefen.luna.keypads.fingerPrintScanner.FingerPrintScannerActivity
import com.brabefen.luna.keypads.installInstructions.PandoraInstallInstructionsActivity
import com.brabefen.luna.keypads.setupComplete.KeypadSetupCompleteActivity
import com.brabefen.luna.ui.main.house.HouseActivity
import com.brabefen.luna.ui.setup.setupSteps.EntryCodeSetupActivity
import com.brabefen.luna.keypads.keypadScanSetup.KeypadScannerActivity
import com.brabefen.luna.keypads.permission.NearbyDevicesPermissionRequestActivity
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.SetupResourcesResponse
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.CapabilitiesInput
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.KeypadPeripheralLink
import com.brabefen.luna.standin.KeypadPeripheralStandIn
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.texts
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/** The keypad setup, as the add-device flow opens it for a scanned keypad: one step after the other, each step's answer decides the next. */
@RunWith(RobolectricTestRunner::class)
class KeypadSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() = User.setCurrentUser(null)

    private fun start(): Activity = Robolectric.buildActivity(
        KeypadSetupActivity::class.java,
        KeypadSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), CapabilitiesInput(serialNumber = "KP-1"), SetupResourcesResponse()
        )
    ).setup().get()

    /** The step the setup opened last: its screen, after checking it is [screen]. */
    private fun step(activity: Activity, screen: Class<*>): Intent {
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(screen.name, started.intent.component?.className)
        return started.intent
    }

    @Test
    fun thePermissionsComeFirstThenTheScanForTheKeypad() {
        val activity = start()
        val permissions = step(activity, NearbyDevicesPermissionRequestActivity::class.java)
        shadowOf(activity).receiveResult(permissions, Activity.RESULT_OK, Intent())

        val scan = step(activity, KeypadScannerActivity::class.java)
        assertEquals("KP-1", scan.getStringExtra(KeypadScannerActivity.SERIAL_NUMBER_IDENTIFIER))
    }

    /** The permission step, asking for the permissions the first time: its button asks for them, to start the scan. */
    @Test
    fun thePermissionStepFirstOffersToStartScanning() {
        val activity = start()
        val permissions = Robolectric.buildActivity(
            NearbyDevicesPermissionRequestActivity::class.java, step(activity, NearbyDevicesPermissionRequestActivity::class.java)
        ).setup().get()
        waitFramesUntil(300) { texts(permissions).isNotEmpty() }
        assertTrue(texts(permissions).toString(), activity.getString(R.string.start_scanning) in texts(permissions))
    }

    @Test
    fun quittingAStepQuitsTheSetup() {
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), IKeypadSetup.RESULT_QUIT, Intent())
        assertTrue(activity.isFinishing)
        assertEquals(IKeypadSetup.RESULT_QUIT, shadowOf(activity).resultCode)
    }

    @Test
    fun aStepToTryAgainStartsOver() {
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), IKeypadSetup.RESULT_RETRY_SETUP, Intent())
        step(activity, NearbyDevicesPermissionRequestActivity::class.java)
    }

    /** Two of the user's locks without a keypad: the one ticked on the lock list gets the keypad on the cloud. */
    @Test
    fun theKeypadGoesOnTheLockTheUserTicked() {
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("u1"))
        for ((id, name) in listOf("L1" to "Front door", "L2" to "Back door")) {
            OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
                .post("""{"LockID":"$id","LockName":"$name","HouseID":"H1"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
            LockData(Lock(JsonParser.parseString(
                """{"LockID":"$id","LockName":"$name","HouseID":"H1","HouseName":"Home","users":{"u1":{"UserType":"superuser"}}}"""
            ).asJsonObject)).save()
        }
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), Activity.RESULT_OK, Intent())
        shadowOf(activity).receiveResult(step(activity, KeypadScannerActivity::class.java), Activity.RESULT_OK, Intent())
        waitUntil { "Back door" in texts(activity) }

        click(activity, "Back door")
        click(activity, "Continue")
        waitFramesUntil { cloud.get("locks/L2").contains("keypad") }
        assertTrue(cloud.get("locks/L2").contains("KP-1"))
        assertFalse(cloud.get("locks/L1").contains("keypad"))
    }

    /** No lock takes the keypad, so none was paired on the cloud: the error's button leaves no spinner up for good. */
    @Test
    fun theConnectErrorsButtonWithNoKeypadPairedLeavesNoSpinner() {
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("u1"))
        val activity = start()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), Activity.RESULT_OK, Intent())
        shadowOf(activity).receiveResult(step(activity, KeypadScannerActivity::class.java), Activity.RESULT_OK, Intent())
        val exit = activity.getString(R.string.general_exit_setup)
        waitUntil { exit in texts(activity) }

        click(activity, exit)
        waitFramesUntil(300) { exit in texts(activity) && activity.getString(R.string.connecting) !in texts(activity) }
        assertFalse(texts(activity).toString(), activity.getString(R.string.connecting) in texts(activity))
    }

    /** Answers each scan running from a thread of its own while [block] runs: the spinner pages move the clock on as the main looper idles. */
    private fun <T> answeringScans(vararg peers: () -> Unit, block: () -> T): T {
        val scanner = shadowOf(manager.bluetoothAdapter!!.bluetoothLeScanner)
        val stop = AtomicBoolean(false)
        val scans = thread { while (!stop.get()) { if (scanner.scanCallbacks.isNotEmpty()) peers.forEach { it() }; Thread.sleep(1) } }
        try { return block() } finally { stop.set(true); scans.join() }
    }

    /**
     * The user's two locks, two K4 keypads in reach: the setup for the first keypad, as the add-device flow opens it,
     * past its permissions and scan, puts it on the lock ticked (Back door) over its own link. Returns the setup, on
     * the connection's end page.
     */
    private fun connectOnTheBackDoor(keypad1: KeypadPeripheralStandIn, keypad2: KeypadPeripheralStandIn): Activity {
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("u1"))
        for ((id, name) in listOf("L1" to "Front door", "L2" to "Back door")) {
            OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks")
                .post("""{"LockID":"$id","LockName":"$name","SerialNumber":"S-$id","HouseID":"H1"}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
            LockData(Lock(JsonParser.parseString(
                """{"LockID":"$id","LockName":"$name","SerialNumber":"S-$id","HouseID":"H1","HouseName":"Home","users":{"u1":{"UserType":"superuser"}}}"""
            ).asJsonObject)).save()
        }
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val activity = Robolectric.buildActivity(KeypadSetupActivity::class.java, KeypadSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), CapabilitiesInput(serialNumber = "K4-1"),
            SetupResourcesResponse(deviceBrandedImageURL = "https://example.invalid/keypad.png")
        )).setup().get()
        shadowOf(activity).receiveResult(step(activity, NearbyDevicesPermissionRequestActivity::class.java), Activity.RESULT_OK, Intent())
        shadowOf(activity).receiveResult(step(activity, KeypadScannerActivity::class.java), Activity.RESULT_OK, Intent())
        waitUntil { "Back door" in texts(activity) }
        click(activity, "Back door")
        answeringScans(
            KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0F", "K4-2", keypad2),
            KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0E", "K4-1", keypad1)
        ) {
            click(activity, "Continue")
            waitUntil(1000, 10) { "ContinueButton" in texts(activity) }
        }
        return activity
    }

    /** [connectOnTheBackDoor], then the firmware check (up to date): returns the setup, its next step opened. */
    private fun setUpOnTheBackDoor(keypad1: KeypadPeripheralStandIn, keypad2: KeypadPeripheralStandIn): Activity {
        val activity = connectOnTheBackDoor(keypad1, keypad2)
        click(activity, "ContinueButton")
        // The firmware step shows the keypad's version.
        waitUntil(300, 10) { activity.getString(R.string.keypad_installed_successfully) in texts(activity) }
        click(activity, "ContinueButton")
        return activity
    }

    /** The keypad put on the Back door runs firmware older than the cloud offers for it: the setup's check offers the update. */
    @Test
    fun aKeypadWithOlderFirmwareThanTheCloudsIsOfferedTheUpdate() {
        val setup = connectOnTheBackDoor(KeypadPeripheralStandIn("1.0"), KeypadPeripheralStandIn("0.9"))
        val keypadId = JsonParser.parseString(cloud.get("locks/L2")).asJsonObject["keypad"].asJsonObject["_id"].asString
        cloud.put("keypads/$keypadId/firmware/1.0", """{"updateInfo":{"version":"2.0"}}""")
        click(setup, "ContinueButton")
        waitUntil(300, 10) { setup.getString(R.string.base_update_keypad_title) in texts(setup) }
        assertTrue(setup.getString(R.string.base_update_keypad_title) in texts(setup))
    }

    /** The step [screen] the setup opened, started from the setup's own intent. */
    private fun <T : Activity> open(setup: Activity, screen: Class<T>): Pair<Intent, T> {
        waitUntil(300, 10) { shadowOf(setup).peekNextStartedActivityForResult() != null }
        val intent = step(setup, screen)
        val opened = Robolectric.buildActivity(screen, intent).setup().get()
        waitFramesUntil(300) { texts(opened).isNotEmpty() }
        return intent to opened
    }

    /** Leaves the step [opened] by its button [text]; the setup gets the step's answer. */
    private fun leave(setup: Activity, step: Pair<Intent, Activity>, text: String) {
        val (intent, opened) = step
        click(opened, text)
        waitUntil(100, 10) { opened.isFinishing }
        shadowOf(setup).receiveResult(intent, shadowOf(opened).resultCode, shadowOf(opened).resultIntent)
    }

    /**
     * The K4 keypad set up past the cloud pairing: firmware check, entry code and fingerprint (skipped), installation
     * guide and closing screen, each opened by the setup, bring it to its end on the lock ticked; the other keypad and
     * lock stay apart.
     */
    @Test
    fun aKeypadSetUpPastThePairingRunsThroughItsStepsToTheEnd() {
        val setup = setUpOnTheBackDoor(KeypadPeripheralStandIn("1.0"), KeypadPeripheralStandIn("1.0"))
        val skip = setup.getString(R.string.skip_button)
        leave(setup, open(setup, EntryCodeSetupActivity::class.java), skip)
        leave(setup, open(setup, FingerPrintScannerActivity::class.java), skip)
        leave(setup, open(setup, PandoraInstallInstructionsActivity::class.java), setup.getString(R.string.continue_button))
        val (_, complete) = open(setup, KeypadSetupCompleteActivity::class.java)
        click(complete, setup.getString(R.string.keypad_setup_go_to_home))
        var home: Intent? = null
        waitUntil(300, 10) { home = shadowOf(complete).nextStartedActivity; home != null }

        // The setup ends on the house screen of the lock the keypad went on.
        assertEquals(HouseActivity::class.java.name, home!!.component?.className)
        assertEquals("L2", home!!.getStringExtra("com.brabefen.lock_extras_key"))
        assertTrue(cloud.get("locks/L2").contains("K4-1"))
        assertFalse(cloud.get("locks/L1").contains("keypad"))
    }

    /**
     * The fingerprint step as the setup opens it: after the consent the K4 keypad on the lock ticked enrols the finger
     * over its link, kept in a slot with the key code it sends the lock; the other keypad takes none.
     */
    @Test
    fun aFingerprintEnrolledInTheSetupIsTakenByTheKeypadOnTheLockTicked() {
        val keypad1 = KeypadPeripheralStandIn("1.0")
        val keypad2 = KeypadPeripheralStandIn("1.0")
        val setup = setUpOnTheBackDoor(keypad1, keypad2)
        leave(setup, open(setup, EntryCodeSetupActivity::class.java), setup.getString(R.string.skip_button))
        val (_, scanner) = open(setup, FingerPrintScannerActivity::class.java)
        click(scanner, setup.getString(R.string.Fgp_Setup_Intro_Setup_Button))
        waitUntil(100, 10) { "Accept" in texts(scanner) }
        val front = LockPeripheralStandIn()
        val back = LockPeripheralStandIn()
        answeringScans(
            KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0F", "K4-2", keypad2),
            KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:0E", "K4-1", keypad1),
            scanAnswering(manager, "00:11:22:33:44:4F", "L1", front),
            scanAnswering(manager, "00:11:22:33:44:5F", "L2", back)
        ) {
            click(scanner, "Accept")
            waitUntil(1500, 10) { setup.getString(R.string.fingerprint_success_screen_title) in texts(scanner) }
        }

        assertEquals(1, keypad1.fingerprints.size)
        val keyCode = keypad1.fingerprints.values.single()
        assertTrue(keyCode.isNotEmpty())
        assertTrue(keypad2.fingerprints.isEmpty())
        // The finger's PIN, put on the lock the keypad is on in the slot the cloud holds it in.
        assertTrue(setup.getString(R.string.fingerprint_success_screen_title) in texts(scanner))
        val pin = JsonParser.parseString(cloud.get("locks/L2/credentials")).asJsonObject["LOADED"].asJsonArray.single().asJsonObject
        assertEquals(listOf("ASSOCIATED_PIN", keyCode), listOf(pin["type"].asString, pin["pin"].asString))
        assertEquals(keyCode, back.getKeyCode(0, pin["slot"].asInt))
        assertNull(front.getKeyCode(0, pin["slot"].asInt))
        scanner.finish()
    }
}
