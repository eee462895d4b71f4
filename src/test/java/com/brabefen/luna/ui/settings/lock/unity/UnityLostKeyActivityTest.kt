/*
 * Tests UnityLostKeyActivity from the tap that starts module registration to the end of recovery.
 * Each test sets locks to two locks in reach with the lock's serial, starts the screen through
 * start(), taps its neutral and then its positive button, and answers the registration activity it
 * launched with RESULT_OK. One test seeds key codes at both locks and PIN commands on the cloud,
 * then checks both locks' codes once the screen finishes; the other stops the cloud before the
 * result and checks that the screen can launch registration again.
 */
package com.brabefen.luna.ui.settings.lock.unity

import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.ui.setup.lock.unity.UnityModuleRegActivity
import com.brabefen.luna.waitUntil
import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock screen opens the lost-key screen: after the module is registered again, the lock's codes are wiped and the cloud's codes loaded back. */
@RunWith(RobolectricTestRunner::class)
class UnityLostKeyActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /** The lock the screen is opened for, and another in reach. */
    private lateinit var locks: LockPeripheralLink.TwoLocks

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** Moves the lock's PIN of [userId] in [slot] on the cloud by [command], intent then commit. */
    private fun putCode(lockId: String, userId: String, slot: Int, pin: String, command: String) {
        // Each PIN change is sent twice with the same body, first as INTENT and then as COMMIT,
        // and both must get a 200 reply.
        for (intention in listOf("INTENT", "COMMIT")) {
            // An HttpURLConnection serves one request, so each pass opens a new one.
            val connection = URL(cloud.baseUrl() + "locks/$lockId/users/$userId/credentials").openConnection() as HttpURLConnection
            connection.requestMethod = "PUT"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val body = JsonObject().apply {
                addProperty("type", "PIN"); addProperty("slot", slot); addProperty("pin", pin)
                addProperty("command", command); addProperty("intention", intention)
            }
            // Writing and closing the body, then reading responseCode, sends the request and waits
            // for the reply.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            assertEquals(200, connection.responseCode)
        }
    }

    private fun start(lockId: String): ActivityController<UnityLostKeyActivity> {
        app.initToLevel(1)
        // The serial is the same one the tests pass to twoLocksInReach.
        val lock = Lock(lockId).apply { name = "Front"; serial = "U1U0000001"; setHouseID("house-1") }
        LockData(lock).save()
        // Empty capabilities are stored locally for the lock before the screen opens.
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities())
        // As the lock screen opens it.
        val intent = UnityLostKeyActivity.createIntent(app, lock)
        // The controller is returned, not the activity, so a test can reach the screen again after
        // the activity is replaced.
        return Robolectric.buildActivity(UnityLostKeyActivity::class.java, intent).setup()
    }

    private fun waitFor(lockId: String, condition: () -> Boolean) =
        waitUntil(700, 10, locks.scan, condition)

    @Test
    fun afterTheModuleIsRegisteredTheLocksCodesAreWipedAndTheLoadedCodesWrittenBack() {
        locks = LockPeripheralLink.twoLocksInReach(cloud, "lock-u", "lock-u2", "house-1", "U1U0000001")
        val peer = locks.opened
        // Both locks start with master code 123456 in slot 9 and key code 5555 in slot 5.
        listOf(peer, locks.other).forEach { it.setMasterCodeAtLock(9, "123456"); it.addKeyCodeAtLock(5, "5555") }
        putCode("lock-u", "user-1", 1, "1111", "LOAD")
        // user-2's code in slot 2 is loaded and then disabled, so the cloud ends with it off.
        putCode("lock-u", "user-2", 2, "2222", "LOAD")
        putCode("lock-u", "user-2", 2, "2222", "DISABLE")
        val activity = start("lock-u").get()

        activity.findViewById<android.view.View>(R.id.unity_lost_key_button_neutral).performClick()
        activity.findViewById<android.view.View>(R.id.unity_lost_key_button_positive).performClick()
        // Idling lets the positive button's launch of registration happen before it is read.
        ShadowLooper.idleMainLooper()
        val registration = shadowOf(activity).nextStartedActivityForResult
        assertEquals(UnityModuleRegActivity::class.java.name, registration.intent.component?.className)
        // Answers the registration with RESULT_OK and an empty Intent, as a finished registration
        // would.
        shadowOf(activity).receiveResult(registration.intent, Activity.RESULT_OK, Intent())

        waitFor("lock-u") { activity.isFinishing }
        assertTrue(activity.isFinishing)
        // The lock's own code is wiped, its master code kept; the disabled code stays off the lock.
        assertEquals(listOf(null, "123456", "1111", null), listOf(5, 9, 1, 2).map { peer.getKeyCode(0, it) })
        // The other lock keeps both its codes and gets none of the cloud's.
        assertEquals(listOf("5555", "123456", null), listOf(5, 9, 1).map { locks.other.getKeyCode(0, it) })
    }

    /** With the cloud gone, the lock's link can't open: the recovery fails and the screen starts over, its buttons live. */
    @Test
    fun aFailedRecoveryStartsTheScreenOver() {
        locks = LockPeripheralLink.twoLocksInReach(cloud, "lock-u", "lock-u2", "house-1", "U1U0000001")
        val screen = start("lock-u")
        val activity = screen.get()
        activity.findViewById<android.view.View>(R.id.unity_lost_key_button_neutral).performClick()
        activity.findViewById<android.view.View>(R.id.unity_lost_key_button_positive).performClick()
        ShadowLooper.idleMainLooper()
        val registration = shadowOf(activity).nextStartedActivityForResult
        // The cloud stops after registration has been launched but before its result arrives.
        cloud.stop()
        shadowOf(activity).receiveResult(registration.intent, Activity.RESULT_OK, Intent())

        // Waits until the old activity is destroyed, then reaches the screen through the
        // controller.
        waitUntil(1500, 10, locks.scan) { activity.isDestroyed }
        screen.get().findViewById<android.view.View>(R.id.unity_lost_key_button_positive).performClick()
        ShadowLooper.idleMainLooper()
        val again = shadowOf(screen.get()).nextStartedActivityForResult
        // The safe calls let a missing launch fail the assertion rather than throw.
        assertEquals(UnityModuleRegActivity::class.java.name, again?.intent?.component?.className)
    }
}
