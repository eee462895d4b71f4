/*
 * Tests the firmware-update step of lock setup with the choreographer paused, so frames are drawn
 * only as waitFramesUntil steps them. start registers the lock with the cloud rule, serves
 * firmware "main" at 1.0, saves the lock locally with rtc capabilities and marks its update
 * mandatory. It then scripts the connection: the first factory-reset step succeeds or fails
 * according to resetTaken, the clock and time-zone writes succeed, and the lock reports main at
 * 1.0. The tests check the result intent and whether the mandatory flag was cleared.
 */
package com.brabefen.luna.ui.setup.lock.ota

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitFramesUntil
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The registered lock's firmware update, as the lock setup opens it after the registration. */
@RunWith(RobolectricTestRunner::class)
class LockSetupUpdateActivityTest {

    @get:Rule
    val cloud = CloudApiRule()
    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Set by start, so the scan answerer and the pref checks use this test's lock.
     */
    private var lockId = ""

    /** The update's spinner runs from the start: frames are drawn only as the test steps the clock. */
    @Before
    fun setUp() = ShadowChoreographer.setPaused(true)

    @After
    fun tearDown() {
        manager.connectionFactory = null
        // Unpausing lets later tests in the same JVM draw frames normally.
        ShadowChoreographer.setPaused(false)
    }

    /** Each test has its own lock: the phone's Bluetooth keeps a lock's connection while it is held. */
    private fun start(lockId: String, resetTaken: Boolean): LockSetupUpdateActivity {
        this.lockId = lockId
        app.initToLevel(1)
        val lock = """{"LockID":"$lockId","HouseID":"house-u"}""".toRequestBody("application/json".toMediaType())
        // The lock is posted to the locks endpoint first; its response is closed unread.
        OkHttpClient().newCall(Request.Builder().url(cloud.baseUrl() + "locks").post(lock).build()).execute().close()
        // The cloud lists main at 1.0, the same version the lock reports below.
        cloud.put("locks/$lockId/firmware", """{"updateInfo":[{"chip":"main","githash":"a","version":"1.0"}]}""")
        LockData(Lock(lockId).apply { name = "Front"; serial = "K1U0000002"; setHouseID("house-u") }).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lockId, LockCapabilities().apply { rtc = true })
        // Set before the screen opens: the first test expects it cleared, the second expects it
        // kept.
        Prefs.setFirmwareUpdateMandatory(lockId, true)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                // With resetTaken false the first reset step errors, and the screen shows the
                // failed-update message.
                override fun completeFactoryResetStepOne() =
                    if (resetTaken) Single.just(true) else Single.error(IllegalStateException("refused"))
                override fun completeFactoryResetStepTwo() = Single.just(true)
                override fun setClock(epochSeconds: Long) = Single.just(true)
                override fun setTimeZoneOffsets(initialOffset: Byte, transition1Offset: Byte, transition2Offset: Byte,
                                                transition1Time: Long, transition2Time: Long) = Single.just(true)
                override fun getFirmwareVersions(): Single<Map<String, String>> = Single.just(mapOf("main" to "1.0"))
            }
        }
        return Robolectric.buildActivity(LockSetupUpdateActivity::class.java, LockSetupUpdateActivity.createIntent(app, lockId))
            .setup().get()
    }

    /**
     * Uses waitFramesUntil's default limits and answers scans for this test's lock at every step.
     */
    private fun waitFor(condition: () -> Boolean) = waitFramesUntil(step = scanAnswering(manager, "00:11:22:33:44:1B", lockId), done = condition)

    @Test
    fun upToDateFirmwareHandsTheLockBack() {
        val activity = start("lock-o1", resetTaken = true)
        // With equal versions the screen finishes with RESULT_OK, hands back the lock id and
        // clears the mandatory flag.
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("lock-o1", shadowOf(activity).resultIntent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        assertFalse(Prefs.isFirmwareUpdateMandatory(lockId))
    }

    /** A lock that refuses the update shows the error; finishing later hands the lock back, its update still due. */
    @Test
    fun aFailedUpdateCanBeFinishedLater() {
        val activity = start("lock-o2", resetTaken = false)
        val later = app.getString(R.string.update_later_button)
        waitFor { later in texts(activity) }
        assertTrue(app.getString(R.string.firmware_update_failed) in texts(activity))
        // "Update later" finishes at once and hands back the lock id, while the update stays
        // mandatory.
        click(activity, later)
        assertTrue(activity.isFinishing)
        assertEquals("lock-o2", shadowOf(activity).resultIntent.getStringExtra(LunaIntents.LOCK_EXTRAS_KEY))
        assertTrue(Prefs.isFirmwareUpdateMandatory(lockId))
    }
}
