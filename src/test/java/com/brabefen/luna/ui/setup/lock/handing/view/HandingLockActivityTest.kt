/*
 * Tests the handing screen with a scripted Bluetooth connection. start saves a lock in a house,
 * enables the adapter and installs a connection factory whose setUnitySettings records the
 * HANDING_LOCK value it was given and then either echoes the settings or errors. waitFor passes
 * the shared waitUntil helper a scan answerer for lock-h, so the screen can find and connect to
 * the lock while a test waits. Tests press buttons by view id and read the result message to
 * follow success, retries and skipping.
 */
package com.brabefen.luna.ui.setup.lock.handing.view

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.utils.LunaIntents
import com.brabefen.luna.waitUntil
import com.quabevan.ble2.proto.UnityParameterIndex
import com.quabevan.ble2.proto.UnitySettings
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock screen's "not handed" dialog opens this screen: it tells the lock to hand itself. */
@RunWith(RobolectricTestRunner::class)
class HandingLockActivityTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * The handing value of each write, in order; its size counts the attempts the screen made.
     */
    private val written = mutableListOf<Int?>()

    @After
    fun tearDown() {
        // The manager is a singleton, so the factory is removed to keep this connection away from
        // later tests.
        manager.connectionFactory = null
    }

    /**
     * lockAnswers decides for every write whether it succeeds or fails with "no answer".
     */
    private fun start(lockAnswers: Boolean): HandingLockActivity {
        app.initToLevel(1)
        val lock = Lock("lock-h").apply { name = "Front"; setHouseID("house-h") }
        LockData(lock).save()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun setUnitySettings(indexes: Set<UnityParameterIndex>, settings: UnitySettings): Single<UnitySettings> {
                    written += settings.getValue(UnityParameterIndex.HANDING_LOCK)
                    return if (lockAnswers) Single.just(settings) else Single.error(IllegalStateException("no answer"))
                }
            }
        }
        val intent = HandingLockActivity.createIntent(app, lock.id, true)
        return Robolectric.buildActivity(HandingLockActivity::class.java, intent).setup().get()
    }

    /**
     * Every step of the wait also answers the screen's scans as lock-h, which is how the screen
     * finds the lock.
     */
    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0E", "lock-h"), condition)

    /**
     * False while the result view isn't on screen yet, thanks to the safe calls.
     */
    private fun Activity.shows(text: Int) =
        findViewById<TextView>(R.id.handingLockResultMessage)?.text?.toString() == getString(text)

    /**
     * Waits for the view to exist, since pages replace one another only after the looper runs.
     */
    private fun Activity.click(id: Int) {
        waitFor { findViewById<android.view.View>(id) != null }
        findViewById<android.view.View>(id).performClick()
    }

    @Test
    fun theLockIsToldToHandItselfAndDoneFinishes() {
        val activity = start(lockAnswers = true)
        activity.click(R.id.handingLockSetupStart)
        waitFor { activity.shows(R.string.handing_lock_result_successful) }
        // Exactly one write, with value 1.
        assertEquals(listOf<Int?>(1), written)

        activity.click(R.id.handingLockResultButton)
        waitFor { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    /** Two retries, then only skipping is offered; skipping opens the lock's house. */
    @Test
    fun aLockThatDoesNotAnswerIsRetriedTwiceThenSkipped() {
        val activity = start(lockAnswers = false)
        activity.click(R.id.handingLockSetupStart)
        // Rounds 0 and 1 wait for write counts 1 and 2 and for the retry text, then press retry.
        repeat(2) { attempt ->
            waitFor { written.size == attempt + 1 && activity.shows(R.string.handing_lock_result_retry) }
            activity.click(R.id.handingLockResultButton)
        }
        waitFor { activity.shows(R.string.handing_lock_result_skip) }
        // Three writes: the first attempt and two retries. After the third failure the button
        // offers only skip.
        assertEquals(3, written.size)

        activity.click(R.id.handingLockResultButton)
        val started = mutableListOf<Intent>()
        waitFor {
            // nextStartedActivity hands each started intent out once and null when none are left,
            // so the list collects every start seen so far.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started += it }
            started.any { it.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY) == "house-h" }
        }
        assertTrue(started.toString(), started.any { it.getStringExtra(LunaIntents.HOUSE_EXTRAS_KEY) == "house-h" })
    }
}
