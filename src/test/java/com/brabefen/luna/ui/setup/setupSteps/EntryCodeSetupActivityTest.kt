/*
 * Drives EntryCodeSetupActivity under Robolectric through its two exits: skipping the intro, and
 * entering one code twice until the view model reports the save. Each test opens the activity
 * through start for lock "lock-1". setUp sets app level 1 and the current user first, and tearDown
 * clears both that user and the shared Bluetooth manager's connection factory. The helpers step
 * the main looper in 16 ms frames and never idle it fully. The save test prepares stored lock,
 * user and capability data, two locks on the cloud and two scan answers, then checks where the
 * code ended up.
 */
package com.brabefen.luna.ui.setup.setupSteps

import android.Manifest
import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.model.intermediary.UserData
import com.brabefen.luna.nodes
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** A device's entry code setup, as the keypad and module setups open it: skipping the code, or a code entered twice and saved on the cloud and the lock. */
@RunWith(RobolectricTestRunner::class)
class EntryCodeSetupActivityTest {

    /**
     * Each test gets its own cloud rule; the save test registers locks on it and reads the lock's
     * credentials back from it.
     */
    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun setUp() {
        // Level 1 must be reached before any activity is built; "user-1" is also the owner the
        // save test expects on the stored credential.
        Luna.getApp().initToLevel(1)
        User.setCurrentUser(User("user-1"))
    }

    @After
    fun tearDown() {
        User.setCurrentUser(null)
        // The manager is a process-wide instance, so a connection factory left set in one test
        // would carry over to the next.
        BrabeFenBluetoothManager.getInstance().connectionFactory = null
    }

    private fun start(fromSetupFlow: Boolean): Activity {
        // "lock-1" matches the lock the save test stores; only the flag differs between the skip
        // tests and picks which result a skip returns.
        val intent = EntryCodeSetupActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "K2TEST0001", "lock-1", isFromSetupFlow = fromSetupFlow
        )
        // setup() takes the activity through create, start and resume, so it is already showing
        // when returned.
        return Robolectric.buildActivity(EntryCodeSetupActivity::class.java, intent).setup().get()
    }

    /** Steps the main looper's clock a frame at a time (the screens animate), up to 5 s, until [done]. */
    private fun frames(done: () -> Boolean) {
        // 300 rounds of 16 ms give 4.8 s of looper time; the real 5 ms sleep lets background
        // threads move between frames, and if done never holds the loop simply ends without
        // failing.
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (done()) return
            Thread.sleep(5)
        }
    }

    private fun skip(activity: Activity) {
        val skip = activity.getString(R.string.skip_button)
        // Unlike frames, this loop fails with the texts on screen if the skip label never appears,
        // and it clicks the label as soon as it does.
        repeat(300) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            if (skip in texts(activity)) return click(activity.window.decorView, skip)
            Thread.sleep(5)
        }
        throw AssertionError("the intro never showed: ${texts(activity)}")
    }

    @Test
    fun skippingOutsideASetupTellsTheOpenerNoCodeWasMade() {
        val activity = start(fromSetupFlow = false)
        skip(activity)
        assertTrue(activity.isFinishing)
        // Outside a setup flow, a skip must report FAILED_CREATE_ENTRY_CODE rather than RESULT_OK.
        assertEquals(EntryCodeSetupActivity.FAILED_CREATE_ENTRY_CODE, shadowOf(activity).resultCode)
    }

    @Test
    fun skippingWithinASetupLetsTheSetupGoOn() {
        val activity = start(fromSetupFlow = true)
        skip(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default 0 in getIntExtra makes a missing ACTIVITY_REQUEST_CODE extra fail, since
        // only 1 passes.
        assertEquals(1, shadowOf(activity).resultIntent.getIntExtra("ACTIVITY_REQUEST_CODE", 0))
    }

    @Test
    fun aCodeEnteredTwiceIsSavedOnTheCloudAndTheLock() {
        // Serial and house match what knownToCloud registers for lock-1 below.
        LockData(Lock("lock-1").apply { name = "Front"; serial = "L1TEST0001"; setHouseID("house-1") }).save()
        UserData(User("user-1").apply { firstName = "Olga" }).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("lock-1", LockCapabilities())
        val manager = BrabeFenBluetoothManager.getInstance()
        // The connect permission and an enabled adapter are set before the manager is asked to
        // scan or connect.
        shadowOf(Luna.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Two locks in reach: the code goes to the one the setup is for.
        LockPeripheralLink.knownToCloud(cloud, "lock-1", "L1TEST0001", "house-1")
        // lock-2 is registered with only its id, so the cloud knows a second lock with no serial
        // or house.
        LockPeripheralLink.knownToCloud(cloud, "lock-2")
        val front = LockPeripheralStandIn()
        val back = LockPeripheralStandIn()
        val activity = start(fromSetupFlow = false)
        // A lambda, so each call searches the current semantics tree again; the code field is the
        // first node offering SetText.
        val field = { nodes(activity.window.decorView).firstOrNull { SemanticsActions.SetText in it.config } }
        // The intro's continue button is enabled once the lock's code length is known.
        frames { if (field() == null) click(activity, activity.getString(R.string.continue_button)); field() != null }
        repeat(2) {
            // Sets the text through the SetText semantics action, the way typing would.
            field()!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("24680"))
            // The counter formatted with 5 and 5 reads as five of five digits, which shows the
            // five-character code "24680" was taken before submit is pressed.
            frames { activity.getString(R.string.entry_code_digits_counter, 5, 5) in texts(activity) }
            click(activity, activity.getString(R.string.entrycode_submit))
            // Only the first submit leads to the re-enter prompt; the second round's submit is the
            // confirmation that starts the save.
            if (it == 0) frames { activity.getString(R.string.btn_re_enter_credential) in texts(activity) }
        }
        // The save's spinner is an endless animation: the looper is stepped a task at a time, never idled.
        val state = ViewModelProvider(activity as EntryCodeSetupActivity)[EntryCodeViewModel::class.java].viewState
        val scanFront = scanAnswering(manager, "00:11:22:33:44:4F", "lock-1", front)
        val scanBack = scanAnswering(manager, "00:11:22:33:44:5F", "lock-2", back)
        // back answers before front on every round, so the first lock seen is not the one the
        // setup is for.
        val scan = { scanBack(); scanFront() }
        // return@repeat only ends one round, so after the save finishes the remaining rounds just
        // re-read the state without stepping; up to 6000 single tasks are run otherwise.
        repeat(6000) {
            val now = state.value
            if (now is ViewModelResult.Failure || (now as? ViewModelResult.Success)?.value is EntryCodeViewModel.ViewState.SaveEntryCode) return@repeat
            scan(); shadowOf(Looper.getMainLooper()).runOneTask(); Thread.sleep(2)
        }
        // A Failure state fails here on the cast rather than on the comparison.
        assertEquals(EntryCodeViewModel.ViewState.SaveEntryCode, (state.value as ViewModelResult.Success).value)
        // Only front, the peripheral reached at lock-1's address, holds the code at getKeyCode(0,
        // 1); back holds nothing there.
        assertEquals("24680", front.getKeyCode(0, 1))
        assertNull(back.getKeyCode(0, 1))
        // single() requires exactly one credential under LOADED in the cloud's record for lock-1.
        val loaded = JsonParser.parseString(cloud.get("locks/lock-1/credentials")).asJsonObject["LOADED"].asJsonArray.single().asJsonObject
        // That credential carries the entered pin and the current user's id.
        assertEquals(listOf("24680", "user-1"), listOf(loaded["pin"].asString, loaded["user"].asJsonObject["userId"].asString))
    }
}
