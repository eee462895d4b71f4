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
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.waitUntil
import com.quabevan.ble2.proto.UnityParameterIndex
import androidx.core.util.Pair as AndroidPair
import com.quabevan.ble2.proto.UnitySettings
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock settings open the auto-lock, re-lock and low-battery unlock screens: each reads its setting from the lock and writes the user's change. */
@RunWith(RobolectricTestRunner::class)
class LockBehaviourSettingsTest {

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val onLock = mutableMapOf<UnityParameterIndex, Int>()
    private val written = mutableListOf<String>()
    private var lockId = ""
    private var autoLock = 0

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** Each test has its own lock, since the Bluetooth manager keeps a lock's connection from test to test. */
    private fun lock(id: String): Lock {
        app.initToLevel(1)
        lockId = id
        val lock = Lock(id).apply { name = "Back"; setHouseID("house-1") }
        LockData(lock).save()
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun getUnitySettings(indexes: Set<UnityParameterIndex>) = Single.fromCallable {
                    UnitySettings().apply { indexes.forEach { index -> onLock[index]?.let { setValue(index, it) } } }
                }
                override fun getAutoLockDuration() = Single.just(AndroidPair(false, autoLock))
                override fun setAutoLockDuration(seconds: Int, instant: Boolean) = Single.fromCallable {
                    autoLock = seconds; written += "autoLock=$seconds"; AndroidPair(instant, seconds)
                }
                override fun setUnitySettings(indexes: Set<UnityParameterIndex>, settings: UnitySettings) = Single.fromCallable {
                    indexes.forEach { index -> settings.getValue(index)?.let { onLock[index] = it; written += "${index.name}=$it" } }
                    settings
                }
            }
        }
        return lock
    }

    /** The lock is found by the scan each time the screen connects. */
    private fun waitFor(condition: () -> Boolean) {
        val address = mapOf("lock-relock" to "00:11:22:33:44:0B", "lock-autolock" to "00:11:22:33:44:2B")[lockId] ?: "00:11:22:33:44:1B"
        waitUntil(500, 10, scanAnswering(manager, address, lockId), condition)
    }

    @Test
    fun reLockIsReadFromTheLockAndTheChangeIsSavedOnIt() {
        onLock[UnityParameterIndex.RELOCK] = 0
        val intent = ReLockSettingsActivity.createIntent(app, lock("lock-relock"))
        val activity = Robolectric.buildActivity(ReLockSettingsActivity::class.java, intent).setup().get()
        val save = activity.findViewById<android.view.View>(R.id.re_lock_settings_save)
        val switch = activity.findViewById<CompoundButton>(R.id.re_lock_settings_switch)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertFalse(switch.isChecked)
        assertFalse(save.isEnabled)

        switch.isChecked = true
        assertTrue(save.isEnabled)
        save.performClick()
        waitFor { activity.isFinishing }

        assertEquals(listOf("RELOCK=1"), written)
    }

    @Test
    fun turningLowBatteryUnlockOffIsAskedFirstAndKeptOnWhenCancelled() {
        onLock[UnityParameterIndex.LOW_BATTERY_UNLOCK] = 1
        val intent = LowBatteryUnlockActivity.createIntent(app, lock("lock-lowbattery"))
        val activity = Robolectric.buildActivity(LowBatteryUnlockActivity::class.java, intent).setup().get()
        val switch = activity.findViewById<CompoundButton>(R.id.low_battery_unlock_settings_switch)
        waitFor { switch.isChecked }
        assertTrue(switch.isChecked)

        switch.isChecked = false
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(switch.isChecked)
        assertTrue(written.isEmpty())

        switch.isChecked = false
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { activity.isFinishing }
        assertEquals(listOf("LOW_BATTERY_UNLOCK=0"), written)
    }

    @Test
    fun autoLockIsReadFromTheLockAndTurningItOffIsSavedOnIt() {
        autoLock = 30
        val intent = AutoLockSettingsActivity.createIntent(app, lock("lock-autolock"), false)
        val activity = Robolectric.buildActivity(AutoLockSettingsActivity::class.java, intent).setup().get()
        val switch = activity.findViewById<CompoundButton>(R.id.auto_lock_settings_switch)
        waitFor { switch.isChecked }
        assertTrue(switch.isChecked)

        switch.isChecked = false
        activity.findViewById<android.view.View>(R.id.auto_lock_settings_save).performClick()
        waitFor { activity.isFinishing }

        assertEquals(listOf("autoLock=0"), written)
    }
}
