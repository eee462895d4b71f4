/*
 * Tests the re-lock, low-battery unlock and auto-lock screens against two locks reached over
 * Bluetooth through LockPeripheralLink: peer, the one the screen was opened for, and another in
 * the same house. Each test calls lock() first, then sets starting values at both locks, then
 * opens its screen and waits, driving the scan, for the screen to read the lock. After a change is
 * saved, each test checks that peer took the new value while the other lock kept its own, and
 * reopens the screen to see the value read back.
 */
package com.brabefen.luna.ui.settings.lock

import android.widget.CompoundButton
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.waitUntil
import com.quabevan.ble2.proto.UnityParameterIndex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock settings open the auto-lock, re-lock and low-battery unlock screens: each reads its setting from the lock and writes the user's change. */
@RunWith(RobolectricTestRunner::class)
class LockBehaviourSettingsTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    /**
     * One instance serves every test in the run, so tearDown clears its connectionFactory after
     * each.
     */
    private val manager = BrabeFenBluetoothManager.getInstance()
    /** The lock a screen is opened for, and another in reach. */
    private lateinit var locks: LockPeripheralLink.TwoLocks
    /**
     * A getter, so it follows the locks of the current test; reading it before lock() throws, as
     * locks is lateinit.
     */
    private val peer get() = locks.opened

    @get:Rule
    val cloud = CloudApiRule()

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** Each test has its own lock, since the Bluetooth manager keeps a lock's connection from test to test. */
    private fun lock(id: String): Lock {
        app.initToLevel(1)
        val lock = Lock(id).apply { name = "Back"; setHouseID("house-1") }
        LockData(lock).save()
        // Both locks go in house-1, the house the saved lock belongs to.
        locks = LockPeripheralLink.twoLocksInReach(cloud, id, "$id-other", "house-1")
        return lock
    }

    /** The lock is found by the scan each time the screen connects. */
    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, locks.scan, condition)

    /** The screen opened again by [intent], once it has read the lock (its dialogs closed): its switch [id]. */
    private fun reopened(screen: Class<out android.app.Activity>, intent: android.content.Intent, id: Int): CompoundButton {
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        // The switch is read only once no shown dialog is still up, by which time the screen has
        // read the lock.
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        return activity.findViewById(id)
    }

    @Test
    fun reLockIsReadFromTheLockAndTheChangeIsSavedOnIt() {
        val intent = ReLockSettingsActivity.createIntent(app, lock("lock-relock"))
        val activity = Robolectric.buildActivity(ReLockSettingsActivity::class.java, intent).setup().get()
        val save = activity.findViewById<android.view.View>(R.id.re_lock_settings_save)
        val switch = activity.findViewById<CompoundButton>(R.id.re_lock_settings_switch)
        // getLatestDialog() is null until the screen shows one, so this waits for a dialog to
        // appear and then close, not merely for there to be none.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(switch.isChecked)
        // Nothing was set for RELOCK at the lock, so the switch starts off and save stays disabled
        // until something changes.
        assertFalse(save.isEnabled)

        switch.isChecked = true
        assertTrue(save.isEnabled)
        save.performClick()
        waitFor { activity.isFinishing }

        // peer holds 1, and the other lock, never written, has no value.
        assertEquals(listOf(1, null), listOf(peer, locks.other).map { it.getUnitySetting(UnityParameterIndex.RELOCK.lockCommKey.toInt()) })
        val reopened = Robolectric.buildActivity(ReLockSettingsActivity::class.java, intent).setup().get()
        waitFor { reopened.findViewById<CompoundButton>(R.id.re_lock_settings_switch).isChecked }
        assertTrue(reopened.findViewById<CompoundButton>(R.id.re_lock_settings_switch).isChecked)
    }

    @Test
    fun turningLowBatteryUnlockOffIsAskedFirstAndKeptOnWhenCancelled() {
        val intent = LowBatteryUnlockActivity.createIntent(app, lock("lock-lowbattery"))
        // Both locks start at 1, so only a write made by the screen can make them differ.
        peer.setUnitySettingAtLock(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt(), 1)
        locks.other.setUnitySettingAtLock(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt(), 1)
        val activity = Robolectric.buildActivity(LowBatteryUnlockActivity::class.java, intent).setup().get()
        val switch = activity.findViewById<CompoundButton>(R.id.low_battery_unlock_settings_switch)
        waitFor { switch.isChecked }
        assertTrue(switch.isChecked)

        switch.isChecked = false
        // Idling the main looper lets the confirmation dialog show before it is fetched.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        // Cancelling puts the switch back on and nothing is written to the lock.
        assertTrue(switch.isChecked)
        assertEquals(1, peer.getUnitySetting(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt()))

        switch.isChecked = false
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { activity.isFinishing }
        // Confirming writes 0 to peer only; the other lock keeps its 1.
        assertEquals(listOf(0, 1), listOf(peer, locks.other).map { it.getUnitySetting(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt()) })
        assertFalse(reopened(LowBatteryUnlockActivity::class.java, intent, R.id.low_battery_unlock_settings_switch).isChecked)
    }

    @Test
    fun afterReturningToLowBatteryUnlockTurningItOffIsStillAsked() {
        val intent = LowBatteryUnlockActivity.createIntent(app, lock("lock-lowbattery-back"))
        peer.setUnitySettingAtLock(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt(), 1)
        locks.other.setUnitySettingAtLock(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt(), 1)
        val screen = Robolectric.buildActivity(LowBatteryUnlockActivity::class.java, intent).setup()
        val switch = screen.get().findViewById<CompoundButton>(R.id.low_battery_unlock_settings_switch)
        waitFor { switch.isChecked && ShadowDialog.getShownDialogs().none { it.isShowing } }

        // Takes the screen through pause and stop and back to resume, as when the user returns to
        // it; any dialog it shows on return is waited out.
        screen.pause().stop().restart().start().resume()
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing } }
        assertTrue(switch.isChecked)

        switch.isChecked = false
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { screen.get().isFinishing }
        assertEquals(0, peer.getUnitySetting(UnityParameterIndex.LOW_BATTERY_UNLOCK.lockCommKey.toInt()))
    }

    @Test
    fun autoLockIsReadFromTheLockAndTurningItOffIsSavedOnIt() {
        val intent = AutoLockSettingsActivity.createIntent(app, lock("lock-autolock"), false)
        // 30 at both locks shows as the switch on.
        peer.setParameterAtLock("AUTO_LOCK_DURATION", 30)
        locks.other.setParameterAtLock("AUTO_LOCK_DURATION", 30)
        val activity = Robolectric.buildActivity(AutoLockSettingsActivity::class.java, intent).setup().get()
        val switch = activity.findViewById<CompoundButton>(R.id.auto_lock_settings_switch)
        waitFor { switch.isChecked }
        assertTrue(switch.isChecked)

        switch.isChecked = false
        activity.findViewById<android.view.View>(R.id.auto_lock_settings_save).performClick()
        waitFor { activity.isFinishing }

        // Turning it off saves a duration of 0 on peer; the other lock keeps 30.
        assertEquals(listOf(0, 30), listOf(peer, locks.other).map { it.getParameter("AUTO_LOCK_DURATION") })
        assertFalse(reopened(AutoLockSettingsActivity::class.java, intent, R.id.auto_lock_settings_switch).isChecked)
    }
}
