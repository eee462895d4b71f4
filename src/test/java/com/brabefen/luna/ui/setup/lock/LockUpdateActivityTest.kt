/*
 * Opens LockUpdateActivity for a lock whose firmware update is marked mandatory, with each test
 * using its own lock id. The cloud knows the lock and its firmware 1.0, the lock's capabilities
 * have rtc set, and the zone is New York. Bluetooth connections come from a factory that returns a
 * recording fake, so the tests can check which commands reached the lock and in what order. A
 * taken reset leads to the clock, the time zone and a finish with the mandatory flag cleared. A
 * refused reset shows the failure page, and leaving from there keeps the flag set.
 */
package com.brabefen.luna.ui.setup.lock

import android.app.Activity
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock screen opens this screen for a lock whose firmware update is mandatory. */
@RunWith(RobolectricTestRunner::class)
class LockUpdateActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Holds the names of the commands the fake connection received, in the order they succeeded.
     */
    private val sent = mutableListOf<String>()
    /**
     * Holds the arguments of the last setTimeZoneOffsets call: three offsets followed by two
     * transition times.
     */
    private var zoneOffsets = listOf<Long>()
    /**
     * The default zone is kept so that tearDown can restore it after start changes it.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        // Removes the fake factory so later tests get the manager's usual connections.
        manager.connectionFactory = null
        TimeZone.setDefault(zone)
    }

    private fun seed(method: String, path: String, json: String) {
        val http = URL(cloud.baseUrl() + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.doOutput = true
        http.setRequestProperty("Content-Type", "application/json")
        http.outputStream.use { it.write(json.toByteArray()) }
        // Reading the response sends the request, and HttpURLConnection throws on an error status,
        // so a rejected seed fails the test.
        http.inputStream.close()
    }

    /**
     * Set by start so that waitFor scans for the same lock as the one the test created.
     */
    private var lockId = ""

    /** Each test has its own lock: the phone's Bluetooth keeps a lock's connection while it is held. */
    private fun start(lockId: String, resetTaken: Boolean): LockUpdateActivity {
        this.lockId = lockId
        app.initToLevel(1)
        // A fixed zone with daylight saving makes the offsets and transition times sent to the
        // lock predictable.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"))
        seed("POST", "locks", """{"LockID":"$lockId","HouseID":"house-u"}""")
        seed("PUT", "locks/$lockId/firmware", """{"updateInfo":[{"chip":"main","githash":"a","version":"1.0"}]}""")
        val lock = Lock(lockId).apply { name = "Front"; serial = "K1U0000001"; setHouseID("house-u") }
        LockData(lock).save()
        // rtc = true in the saved capabilities is what the clock and time-zone commands asserted
        // below depend on.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply { rtc = true })
        Prefs.setFirmwareUpdateMandatory(lock.id, true)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Every connection the manager opens is this fake, which succeeds at each command and
        // records it, except a refused reset step one.
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun completeFactoryResetStepOne() =
                    if (resetTaken) Single.just(true).doOnSuccess { sent += "reset1" } else Single.error(IllegalStateException("refused"))
                override fun completeFactoryResetStepTwo() = Single.just(true).doOnSuccess { sent += "reset2" }
                override fun setClock(epochSeconds: Long) = Single.just(true).doOnSuccess { sent += "clock" }
                override fun setTimeZoneOffsets(initialOffset: Byte, transition1Offset: Byte, transition2Offset: Byte,
                                                transition1Time: Long, transition2Time: Long) = Single.just(true).doOnSuccess {
                    sent += "timeZone"
                    zoneOffsets = listOf(initialOffset.toLong(), transition1Offset.toLong(), transition2Offset.toLong(), transition1Time, transition2Time)
                }
                // Reports main firmware 1.0, the same version as the cloud's updateInfo, so the
                // firmware counts as up to date.
                override fun getFirmwareVersions(): Single<Map<String, String>> = Single.just(mapOf("main" to "1.0"))
            }
        }
        val intent = LockUpdateActivity.createIntent(app, lock.id)
        return Robolectric.buildActivity(LockUpdateActivity::class.java, intent).setup().get()
    }

    /**
     * Polls up to 1500 times at 10 ms intervals, passing scanAnswering for the manager, the
     * address and this test's lock id.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(1500, 10, scanAnswering(manager, "00:11:22:33:44:1A", lockId), condition)

    /** Reset, clock and the cloud's offsets for the phone's zone go to the lock; up-to-date firmware ends the screen. */
    @Test
    fun theLockIsResetAndGetsTheClockAndTimeZoneThenUpToDateFirmwareFinishes() {
        val activity = start("lock-u1", resetTaken = true)
        waitFor { activity.isFinishing }

        // Both reset steps come before the clock, and the clock comes before the time zone.
        assertEquals(listOf("reset1", "reset2", "clock", "timeZone"), sent)
        // New York: five hours behind UTC in winter, four in summer, counted in quarter hours.
        assertTrue(zoneOffsets.toString(), zoneOffsets[0] in listOf(-20L, -16L) && zoneOffsets[1] in listOf(-20L, -16L))
        // Winter and summer offsets differ, and the first transition time is earlier than the
        // second.
        assertTrue(zoneOffsets.toString(), zoneOffsets[0] != zoneOffsets[1] && zoneOffsets[3] < zoneOffsets[4])
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // A finished update clears the mandatory flag for this lock.
        assertFalse(Prefs.isFirmwareUpdateMandatory(lockId))
    }

    /** A lock that refuses the reset shows the failure screen; "update later" leaves with RESULT_OK. */
    @Test
    fun aRefusedResetShowsTheFailureAndUpdateLaterLeaves() {
        val activity = start("lock-u2", resetTaken = false)
        waitFor { activity.findViewById<TextView>(R.id.lock_update_title)?.text?.toString() == activity.getString(R.string.firmware_update_failed) }
        assertEquals(activity.getString(R.string.firmware_update_failed), activity.findViewById<TextView>(R.id.lock_update_title).text.toString())

        // secondary_button is the "update later" action on the failure page.
        activity.findViewById<TextView>(R.id.secondary_button).performClick()
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Leaving without an update keeps the update mandatory.
        assertTrue(Prefs.isFirmwareUpdateMandatory(lockId))
        // The refused step one recorded nothing, and nothing after it was sent.
        assertEquals(emptyList<String>(), sent)
    }
}
