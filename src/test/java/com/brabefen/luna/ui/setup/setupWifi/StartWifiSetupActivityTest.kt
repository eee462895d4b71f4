/*
 * Runs StartWifiSetupActivity for a stored lock and checks which screen it starts once a
 * connection is made. With no supported modules in the stored capabilities it starts
 * ChooseWifiOptionActivity. With any module it starts SetupStepIntroActivity, and
 * ChooseWifiOptionsActivityV2 once that step returns. start saves the lock and capabilities,
 * enables the adapter and installs a connection factory, then polls for the next started activity
 * while a scan answers for the lock. tearDown clears the factory from the shared manager. One test
 * pauses and stops the activity while its dialog shows and checks it still goes on after resuming.
 */
package com.brabefen.luna.ui.setup.setupWifi

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.ui.setup.chooseWifi.ChooseWifiOptionActivity
import com.brabefen.luna.ui.setup.chooseWifi.version2.view.ChooseWifiOptionsActivityV2
import com.brabefen.luna.ui.setup.setupSteps.SetupStepIntroActivity
import com.brabefen.luna.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock settings' Wi-Fi row starts the Wi-Fi setup: once the lock is connected, a lock of the older series chooses its way onto Wi-Fi, a 400-series lock runs its module step first. */
@RunWith(RobolectricTestRunner::class)
class StartWifiSetupActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * A process-wide instance, so the factory set here must be cleared after each test.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** The stored lock [lockId] (taking [modules], the 400 series if any) is connected; returns the first screen the setup starts. */
    private fun start(lockId: String, modules: List<String>): Pair<StartWifiSetupActivity, Intent> {
        // Reached again on every call, before the lock and its capabilities are stored.
        app.initToLevel(1)
        LockData(Lock(lockId).apply { name = "Side"; serial = "L4ABC12345"; setHouseID("house-1") }).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lockId, LockCapabilities().apply { supportedModules = modules })
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Every connection the manager makes is a GenericBluetoothConnection whose disconnect does
        // nothing.
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
            }
        }
        val activity = Robolectric.buildActivity(StartWifiSetupActivity::class.java,
            StartWifiSetupActivity.createIntent(app, lockId)).setup().get()

        var next: Intent? = null
        // The scan answer for lockId at its own address is handed to the wait; the condition polls
        // until some activity has been started.
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:2B", lockId)) {
            // nextStartedActivity takes the intent out of the shadow's queue, so it is kept in
            // next for the assertions.
            next = shadowOf(activity).nextStartedActivity
            next != null
        }
        // next!! fails the test if the wait ran out with no activity started.
        return activity to next!!
    }

    @Test
    fun aConnectedLockGoesOnToChooseItsWifiOption() {
        val next = start("lock-startwifi", emptyList()).second
        assertEquals(ChooseWifiOptionActivity::class.java.name, next.component!!.className)
        // The lock id travels to the next screen under this extras key.
        assertEquals("lock-startwifi", next.getStringExtra("com.brabefen.lock_extras_key"))
    }

    /** The screen left while the lock connects: on its return it connects again and goes on. */
    @Test
    fun leftWhileTheLockConnectsItGoesOnOnceBack() {
        // Same preparation as start, written out because the test needs the controller to drive
        // the lifecycle.
        app.initToLevel(1)
        LockData(Lock("lock-back").apply { name = "Side"; serial = "L4ABC12345"; setHouseID("house-1") }).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities("lock-back", LockCapabilities().apply { supportedModules = emptyList() })
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
            }
        }
        val controller = Robolectric.buildActivity(StartWifiSetupActivity::class.java,
            StartWifiSetupActivity.createIntent(app, "lock-back")).setup()
        // The dialog shown while connecting marks the point at which the screen is left
        // mid-connection.
        waitUntil(500, 10) { ShadowDialog.getLatestDialog()?.isShowing == true }
        // Pausing and stopping, then starting and resuming, is the screen being left and returned
        // to.
        controller.pause().stop()
        controller.start().resume()

        var next: Intent? = null
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:2C", "lock-back")) {
            next = shadowOf(controller.get()).nextStartedActivity
            next != null
        }
        assertEquals(ChooseWifiOptionActivity::class.java.name, next!!.component!!.className)
    }

    /** A 400-series lock's Wi-Fi setup begins with its module step; the step's Wi-Fi choice opens the Wi-Fi options. */
    @Test
    fun aLockOfThe400SeriesRunsItsModuleStepBeforeItsWifiOptions() {
        val (activity, step) = start("lock-400", listOf("M"))
        assertEquals(SetupStepIntroActivity::class.java.name, step.component!!.className)
        // Feeds result 2002 with no data back for the step's intent, as the step finishing would.
        shadowOf(activity).receiveResult(step, 2002, null)
        // Runs the work the result posted, which starts the Wi-Fi options screen.
        ShadowLooper.idleMainLooper()
        val options = shadowOf(activity).nextStartedActivity
        assertEquals(ChooseWifiOptionsActivityV2::class.java.name, options.component!!.className)
        assertEquals("lock-400", options.getStringExtra("com.brabefen.lock_extras_key"))
    }
}
