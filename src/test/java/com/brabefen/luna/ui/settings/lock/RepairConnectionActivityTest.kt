/*
 * Checks where RepairConnectionActivity's repair button leads: with Bluetooth off it asks the
 * system to turn it on, with it on and no lock in reach the status ends as not found, and with the
 * lock's connection already held elsewhere it still reaches succeeded. startRepair sets the
 * adapter's state before the screen is built, since each path depends on it, and taps repair right
 * after setup.
 */
package com.brabefen.luna.ui.settings.lock

import android.bluetooth.BluetoothAdapter
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The lock screen's repair flow: Bluetooth first, then the lock must be found nearby. */
@RunWith(RobolectricTestRunner::class)
class RepairConnectionActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    private fun startRepair(bluetoothOn: Boolean): RepairConnectionActivity {
        app.initToLevel(1)
        // The shadow of the manager's adapter is switched on or off here.
        shadowOf(BrabeFenBluetoothManager.getInstance().bluetoothAdapter).setEnabled(bluetoothOn)
        val lock = Lock("lock-1").apply { name = "Front"; setHouseID("house-1") }
        LockData(lock).save()
        val intent = RepairConnectionActivity.createIntent(app, lock)
        val activity = Robolectric.buildActivity(RepairConnectionActivity::class.java, intent).setup().get()
        activity.binding.repairButton.performClick()
        return activity
    }

    @Test
    fun withBluetoothOffTheRepairAsksToTurnItOn() {
        val activity = startRepair(bluetoothOn = false)
        // The request to enable Bluetooth is the next activity the screen started.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun aLockThatIsNotAdvertisingEndsInNotFound() {
        val activity = startRepair(bluetoothOn = true)
        // No LockPeripheralLink is set up in this test, so nothing answers; moving the main
        // looper's clock on by SCAN_TIMEOUT_MILLIS lets the scan time out.
        ShadowLooper.idleMainLooper(RepairConnectionActivity.SCAN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
        assertEquals(app.getString(R.string.repair_connection_not_found), activity.binding.repairStatus.text.toString())
    }

    /** With the lock page holding the lock's link, the repair drops its own cached link, finds the lock (another is in reach too) and connects. */
    @Test
    fun aLockWhoseLinkIsHeldIsFoundAndConnectedAgain() {
        app.initToLevel(1)
        val manager = BrabeFenBluetoothManager.getInstance()
        val scan = LockPeripheralLink.twoLocksInReach(cloud, "lock-r", "lock-r2", "house-1").scan
        var held: BrabeFenBluetoothManager.GenericBluetoothConnection? = null
        // This callback plays the lock page: it keeps the connection it is given, and the same
        // callback is later passed to releaseConnection.
        val page = BrabeFenBluetoothManager.GetConnectionCallback { connection, _ -> held = connection }
        manager.getConnection("lock-r", BrabeFenBluetoothManager.ConnectionOptions(BrabeFenBluetoothManager.GetConnectionOptions.LOCK), page)
        // The repair screen is built only once the link is held, so it meets a held connection.
        waitUntil(500, 10, scan) { held != null }
        try {
            val lock = Lock("lock-r").apply { name = "Front"; setHouseID("house-1") }
            LockData(lock).save()
            val activity = Robolectric.buildActivity(RepairConnectionActivity::class.java, RepairConnectionActivity.createIntent(app, lock))
                .setup().get()
            activity.binding.repairButton.performClick()
            val succeeded = app.getString(R.string.repair_connection_succeeded)
            waitUntil(500, 10, scan) { activity.binding.repairStatus.text.toString() == succeeded }
            assertEquals(succeeded, activity.binding.repairStatus.text.toString())
        } finally {
            // Releases the link even when an assertion fails, since the shared manager keeps a
            // lock's connection from test to test.
            manager.releaseConnection("lock-r", page)
        }
    }
}
