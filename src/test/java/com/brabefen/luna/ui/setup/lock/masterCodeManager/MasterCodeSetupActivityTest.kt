/*
 * Tests the master-code step with a scripted Bluetooth connection whose getLockState always
 * answers the state the test picks and counts each answer. start saves a lock in a house, enables
 * the adapter and installs that connection factory. waitFor passes the shared waitUntil helper a
 * scan answerer for the current lock id. The tests follow the result button's label through
 * retries to skip, and then check which house the skip opens.
 */
package com.brabefen.luna.ui.setup.lock.masterCodeManager

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitUntil
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock setup's master-code step: it asks the lock whether its master code is set. */
@RunWith(RobolectricTestRunner::class)
class MasterCodeSetupActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * How many times the screen asked the lock for its state.
     */
    private var asked = 0
    // Each test has its own lock: the Bluetooth manager keeps a lock's link across tests.
    private var lockId = ""

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    private fun start(state: LockState): MasterCodeSetupActivity {
        app.initToLevel(1)
        // The state is built into the id, so the two tests use different locks.
        lockId = "lock-$state"
        LockData(Lock(lockId).apply { name = "Front"; setHouseID("house-c") }).save()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                // The count rises only when the answer is delivered.
                override fun getLockState(): Single<LockState> = Single.just(state).doOnSuccess { asked++ }
            }
        }
        val intent = MasterCodeSetupActivity.createIntent(app, lockId)
        return Robolectric.buildActivity(MasterCodeSetupActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0C", lockId), condition)

    /**
     * Compares the result button's label; false until that button exists.
     */
    private fun Activity.offers(text: Int) =
        findViewById<TextView>(R.id.masterCodeSetupResultButton)?.text?.toString() == getString(text)

    @Test
    fun aLockWithItsMasterCodeSetEndsTheStep() {
        // Locked counts as a set master code: the screen finishes with RESULT_OK without offering
        // any button.
        val activity = start(LockState.Locked)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** Two retries, then only skipping is offered; skipping opens the lock's house. */
    @Test
    fun aLockWithoutAMasterCodeIsAskedAgainTwiceThenSkipped() {
        val activity = start(LockState.NoMasterCode)
        repeat(2) { attempt ->
            waitFor { asked == attempt + 1 && activity.offers(R.string.try_again) }
            activity.findViewById<TextView>(R.id.masterCodeSetupResultButton).performClick()
        }
        waitFor { activity.offers(R.string.skip) }
        assertEquals(3, asked)

        activity.findViewById<TextView>(R.id.masterCodeSetupResultButton).performClick()
        val started = mutableListOf<Intent>()
        waitFor {
            // Drains every start recorded so far, since each intent is handed out only once.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started += it }
            started.any { it.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY) == "house-c" }
        }
        assertTrue(started.toString(), started.any { it.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY) == "house-c" })
    }
}
