/*
 * Exercises the view model behind XmWifiSetupActivity across the module setup. The cases are a
 * missing lock, a stopped cloud during the key request, a second flow finding its key in use, a
 * module scan nobody answers, and a full run where one module takes the chosen network.
 * startWithModule stores lock-x and installs a connection factory whose connections report module
 * serial "module-1" and record each setWiFiSetupMode call in setupModes. Tests call
 * initXMConfigure and poll wifiConfigureUiState through waitFor, which passes a scan answer for
 * lock-x into each wait. tearDown resets the manager's factory and clears the modules put in
 * reach.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import com.xm.ble.XmModuleStandIn
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID

/** The lock screen opens this flow to set up the lock's Wi-Fi module: key from the cloud, setup mode, module scan. */
@RunWith(RobolectricTestRunner::class)
class XmWifiSetupActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * Each test runs on a new instance, so the recorded calls start empty; entries read
     * "type/time".
     */
    private val setupModes = mutableListOf<String>()

    @After
    fun tearDown() {
        manager.connectionFactory = null
        // Modules put in reach by moduleInReach would otherwise still be there for the next test.
        XmModuleStandIn.clear()
    }

    private fun start(lockId: String): XmWifiSetupActivity {
        app.initToLevel(1)
        // The intent carries serial "lock-serial", the given lock id and false.
        val intent = XmWifiSetupActivity.createIntent(app, "lock-serial", lockId, false)
        return Robolectric.buildActivity(XmWifiSetupActivity::class.java, intent).setup().get()
    }

    private fun startWithModule(): XmWifiSetupViewModel {
        app.initToLevel(1)
        LockData(Lock("lock-x").apply { name = "Front"; setHouseID("house-1") }).save()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                // Every connection names "module-1" as the lock's external module.
                override fun getExternalModuleSerialNumber() = Single.just("module-1")
                // Records the mode call as "type/time" when the returned Single succeeds, e.g.
                // "0/300".
                override fun setWiFiSetupMode(type: Int, time: Int) = Single.just(true).doOnSuccess { setupModes += "$type/$time" }
            }
        }
        val activity = start("lock-x")
        // A condition that never holds runs all 50 rounds, letting the activity settle with the
        // lock's scan answered before the view model is taken.
        waitFor { false }
        return ViewModelProvider(activity)[XmWifiSetupViewModel::class.java]
    }

    /** The Wi-Fi module [name] in reach at [mac], seeing [networks]; its GATT link offers the module's service. */
    private fun moduleInReach(name: String, mac: String, networks: List<String>): XmModuleStandIn {
        val module = XmModuleStandIn(name, mac, networks)
        // Each GATT connection to the module's device finds one primary service holding two
        // characteristics, both with properties and permissions 0.
        shadowOf(module.device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            listOf("0000fec7", "0000fec8").forEach {
                service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("$it-0000-1000-8000-00805f9b34fb"), 0, 0))
            }
            shadowOf(gatt).addDiscoverableService(service)
        }
        // Registers the module so the flow's scans can find it.
        XmModuleStandIn.inReach(module)
        return module
    }

    /** The lock is found by the scan each time the flow connects to it. */
    private fun waitFor(rounds: Int = 50, condition: () -> Boolean) =
        waitUntil(rounds, 10, scanAnswering(manager, "00:11:22:33:44:0E", "lock-x"), condition)

    /** The introduction screen closes the flow once the view model reports no lock. */
    @Test
    fun withoutTheLockTheFlowHasNoLock() {
        val viewModel = ViewModelProvider(start("no-such-lock"))[XmWifiSetupViewModel::class.java]
        // The lock id has no stored lock, so lockIsNull is expected to turn true.
        waitFor(500) { viewModel.wifiConfigureUiState.value.lockIsNull }
        assertTrue(viewModel.wifiConfigureUiState.value.lockIsNull)
    }

    @Test
    fun theModuleGetsAKeyAndSetupModeButNoModuleAnswersTheScan() {
        val viewModel = startWithModule()
        // The Wi-Fi list screen starts the configuration when it opens.
        viewModel.initXMConfigure()
        waitFor(500) { viewModel.wifiConfigureUiState.value.isXmBleError }
        val state = viewModel.wifiConfigureUiState.value
        assertTrue(state.isXmBleError)
        // The BLE error is the only failure: the key was not already used and the cloud was
        // reached.
        assertFalse(state.wifiKeyIsUsed || state.networkError)
        // Exactly one setup-mode call, with type 0 and time 300.
        assertEquals(listOf("0/300"), setupModes)
    }

    @Test
    fun aSecondFlowForTheSameModuleFindsItsKeyInUse() {
        val first = startWithModule()
        first.initXMConfigure()
        // The second flow starts only after the first has put the module into setup mode, so its
        // key is already taken.
        waitFor(500) { setupModes.isNotEmpty() }
        val second = ViewModelProvider(start("lock-x"))[XmWifiSetupViewModel::class.java]
        waitFor { false }
        second.initXMConfigure()
        waitFor(500) { second.wifiConfigureUiState.value.wifiKeyIsUsed }
        assertTrue(second.wifiConfigureUiState.value.wifiKeyIsUsed)
        // The second flow stops at the used key without a setup-mode call of its own.
        assertEquals(1, setupModes.size)
    }

    @Test
    fun withoutTheCloudTheKeyRequestIsANetworkError() {
        val viewModel = startWithModule()
        // Stopping the rule before initXMConfigure makes the key request fail.
        cloud.stop()
        viewModel.initXMConfigure()
        waitFor(500) { viewModel.wifiConfigureUiState.value.networkError }
        assertTrue(viewModel.wifiConfigureUiState.value.networkError)
        // No setup-mode call follows a failed key request.
        assertTrue(setupModes.isEmpty())
    }

    @Test
    fun theSetUpModuleTakesTheNetworkAndItsLockCarriesItTheOtherTakesNothing() {
        app.initToLevel(1)
        // lock-x is the lock the flow opens and lock-y the other one in reach; both share the
        // serial the intent carries.
        val locks = LockPeripheralLink.twoLocksInReach(cloud, "lock-x", "lock-y", serial = "lock-serial")
        locks.opened.fitModule("module-1")
        locks.other.fitModule("module-2")
        // The two modules see different networks, so the listed networks show which module was
        // scanned.
        val setUp = moduleInReach("module-1", "00:11:22:33:44:A1", listOf("Home", "Guest"))
        val other = moduleInReach("module-2", "00:11:22:33:44:A2", listOf("Home"))
        LockData(Lock("lock-x").apply { name = "Front"; setHouseID("house-1") }).save()
        val viewModel = ViewModelProvider(start("lock-x"))[XmWifiSetupViewModel::class.java]
        // Fifty rounds with the locks' scan answered, then the configuration starts.
        waitUntil(50, 10, locks.scan) { false }
        viewModel.initXMConfigure()
        // Each round answers the locks' scan and advances 100 ms of looper time, up to 300 s in
        // all; if condition never holds the loop just ends and the assertion after it reports.
        fun until(condition: () -> Boolean) = repeat(3000) {
            if (condition()) return
            locks.scan()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(2)
        }
        // The module's networks are listed once its scan has had its 10 s.
        until { viewModel.wifiConfigureUiState.value.xmWifiList.isNotEmpty() }
        assertEquals(listOf("Home", "Guest"), viewModel.wifiConfigureUiState.value.xmWifiList)
        viewModel.configXmWifiSetup("Guest", "pw-123")
        // Stops on either success or a set error type, so a failure surfaces in the next assertion
        // rather than as a timeout.
        until { viewModel.wifiConfigureUiState.value.let { it.isSetupSucceed || it.configXmWifiErrorType != null } }
        assertTrue(viewModel.wifiConfigureUiState.value.isSetupSucceed)
        assertEquals("Guest" to "pw-123", setUp.ssid() to setUp.pwd())
        assertNull(other.ssid())
        assertTrue(cloud.get("locks/lock-x").contains("module-1"))
        // lock-y's cloud record gains no module at all.
        assertFalse(cloud.get("locks/lock-y").contains("module"))
        // Only the opened lock's peripheral received setup mode, with type 0 and time 300.
        assertEquals(listOf(0, 300), locks.opened.wifiSetupMode.toList())
        assertNull(locks.other.wifiSetupMode)
    }
}
