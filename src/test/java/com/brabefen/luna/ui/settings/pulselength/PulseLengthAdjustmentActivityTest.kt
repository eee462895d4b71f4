/*
 * Runs the pulse length screen for a lock whose stored capabilities declare two relays. Bluetooth
 * is served by LockPeripheralLink's two locks in reach. The lock and capabilities are written
 * locally, then the activity is set up and its view model is driven directly. waitFor polls until
 * a save result appears, passing locks.scan to waitUntil. After the save and again after the
 * reset, the test reads the outputs the opened lock received.
 */
package com.brabefen.luna.ui.settings.pulselength

import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.HostHardwareLockInfo
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The lock settings open the pulse length screen of a relay module's lock: save writes the chosen length to each relay, reset the default. */
@RunWith(RobolectricTestRunner::class)
class PulseLengthAdjustmentActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * The manager is a process-wide instance, so a factory set during a test would stay for later
     * tests. tearDown sets it back to null.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    @Test
    fun saveWritesTheChosenLengthToEachRelayAndResetTheDefault() {
        app.initToLevel(1)
        val lock = Lock("lock-p").apply { name = "Gate" }
        LockData(lock).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply {
                // Two relays is why outputs 0 and 1 are written and checked below.
                hostHardwareLockInfo = HostHardwareLockInfo.fromJson(JsonParser.parseString("""{"numberOfRelays":2}""").asJsonObject)
            })
        // lock-p2 is a second lock in reach. Its output 0 staying null shows the write reached
        // only the opened lock.
        val locks = LockPeripheralLink.twoLocksInReach(cloud, lock.id, "lock-p2")
        val peer = locks.opened
        val waitFor = { condition: () -> Boolean -> waitUntil(500, 10, locks.scan, condition) }
        val intent = PulseLengthAdjustmentActivity.createIntent(app, lock.id)
        val model = Robolectric.buildActivity(PulseLengthAdjustmentActivity::class.java, intent).setup().get().viewModel

        // A length of 5 becomes 5000 in each relay output below, a factor of 1000.
        model.updatePulseLengthState(5f)
        model.onSave()
        // Any non-null value of isSavedSuccessfully ends the wait.
        waitFor { model.uiState.value.isSavedSuccessfully != null }
        assertEquals(true, model.uiState.value.isSavedSuccessfully)
        // Each relay holds its behaviour and the pulse in milliseconds.
        assertEquals(listOf(listOf(1, 5000), listOf(2, 5000)), listOf(0, 1).map { peer.getOutput(it)!!.toList() })
        assertNull(locks.other.getOutput(0))

        model.onReset()
        waitFor { model.uiState.value.isSavedSuccessfully != null }
        // After the reset, isSavedSuccessfully is expected to read false. Meanwhile pulseLength
        // goes back to 3 and both relays hold 3000.
        assertEquals(false, model.uiState.value.isSavedSuccessfully)
        assertEquals(3f, model.uiState.value.pulseLength)
        assertEquals(listOf(listOf(1, 3000), listOf(2, 3000)), listOf(0, 1).map { peer.getOutput(it)!!.toList() })
    }
}
