/*
 * Tests UnitySettingsActivity's device and keypad pages and the pages they open, against two locks
 * reached over Bluetooth. start() saves the lock with a set of capabilities, links the locks,
 * writes the starting Unity settings at the opened lock only and opens the activity on one
 * navigation destination; the capabilities decide which rows and choices show and the names values
 * get. Each test waits, driving the scan, until the page shows what it read, changes one setting,
 * and checks that the opened lock holds the new value while the other lock still has none.
 */
package com.brabefen.luna.ui.settings.lock.unity

import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.HostLockOpModes
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.capability.response.SupportedRingtoneModel
import com.brabefen.luna.model.capability.response.SupportedRingtoneVolumeModel
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.ui.settings.lock.unity.ringtone.UnityRingtoneSettingsFragment
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel
import com.brabefen.luna.ui.settings.lock.unity.ringtone.viewmodel.RingtoneViewModel.SettingsUpdatedState
import com.brabefen.luna.waitUntil
import com.quabevan.ble2.proto.UnityParameterIndex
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

/** The lock settings' Unity rows open these pages; what they show is read from the lock and what is changed is written to it. */
@RunWith(RobolectricTestRunner::class)
class UnitySettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()

    /** The lock the page is opened for, with its settings as its own menu left them, and another in reach with none. */
    private lateinit var locks: LockPeripheralLink.TwoLocks

    /**
     * Writes each index's value at the opened lock under its lockCommKey; apply returns that lock.
     */
    private fun settingsAtLock() = locks.opened.apply {
        mapOf(
            UnityParameterIndex.VOLUME to 2, UnityParameterIndex.INDICATOR_LIGHT to 0,
            UnityParameterIndex.DELIVERY_MODE to 0, UnityParameterIndex.LANGUAGE to 1,
            UnityParameterIndex.RINGTONE to 3, UnityParameterIndex.DOORBELL_VOLUME to 2,
            UnityParameterIndex.ONE_TOUCH_LOCK to 1, UnityParameterIndex.OPERATING_MODE to 0,
            UnityParameterIndex.WRONG_CODE to 5, UnityParameterIndex.SHUTDOWN_TIMER to 180,
        ).forEach { (index, value) -> setUnitySettingAtLock(index.lockCommKey.toInt(), value) }
    }

    /**
     * Reads back what the opened lock holds for index, null when nothing was written there.
     */
    private fun onLock(index: UnityParameterIndex) = locks.opened.getUnitySetting(index.lockCommKey.toInt())

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /**
     * Kept so a test can reopen the same page for the same lock.
     */
    private lateinit var intent: Intent

    /** The Bluetooth manager keeps its links for the whole run: each test has a lock of its own. */
    private fun start(page: Int, lockId: String): UnitySettingsActivity {
        app.initToLevel(1)
        val lock = Lock(lockId).apply { name = "Front"; serial = "U1U0000002"; setHouseID("house-1") }
        LockData(lock).save()
        val capabilities = LockCapabilities().apply {
            // These capabilities give the names the lock's values show as: ringtone 3 shows as
            // Chime and doorbell volume 2 as Loud.
            volume = listOf("High", "Low", "Silent")
            supportedRingtones = listOf(SupportedRingtoneModel(3, "Chime"), SupportedRingtoneModel(4, "Bell"))
            supportedRingtoneVolumes = listOf(SupportedRingtoneVolumeModel(1, "Off"), SupportedRingtoneVolumeModel(2, "Loud"))
            insideLED = true
            supportsDeliveryMode = true
            oneTouch = true
            wrongCode = true
            shutdownTime = true
            // Only NORMAL and PRIVACY are offered, so the vacation choice stays hidden.
            operatingModes = listOf(HostLockOpModes.NORMAL, HostLockOpModes.PRIVACY)
        }
        // The capabilities go both on the Lock object and into the local capabilities store.
        lock.capabilities = capabilities
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, capabilities)
        locks = LockPeripheralLink.twoLocksInReach(cloud, lockId, "$lockId-other", "house-1", "U1U0000002")
        // Settings are written before the activity is built, so its first read finds them.
        settingsAtLock()
        // As the lock settings open it, for the Unity row that was tapped.
        intent = UnitySettingsActivity.getIntent(app, page, lock)
        return Robolectric.buildActivity(UnitySettingsActivity::class.java, intent).setup().get()
    }

    private fun waitFor(condition: () -> Boolean) = waitUntil(500, 10, locks.scan, condition)

    private fun page(activity: UnitySettingsActivity): Fragment {
        val host = activity.supportFragmentManager.findFragmentById(R.id.unity_settings_nav_host) as NavHostFragment
        // Pending transactions run first so a navigation a tap started is applied; with no page
        // shown the !! throws.
        host.childFragmentManager.executePendingTransactions()
        return host.childFragmentManager.primaryNavigationFragment!!
    }

    private fun value(activity: UnitySettingsActivity, id: Int) = activity.findViewById<RippleTitleValueView>(id).value

    @Test
    fun theDevicePageShowsTheLocksSettingsAndWritesAChangedOne() {
        val activity = start(R.id.nav_unity_settings_device, "lock-un1")
        // An empty volume value means the page has not read the lock yet.
        waitFor { value(activity, R.id.unity_device_volume).isNotEmpty() }

        // VOLUME 2 at the lock shows as the high volume string, and RINGTONE 3 as Chime.
        assertEquals(activity.getString(R.string.unity_device_volume_high), value(activity, R.id.unity_device_volume))
        assertEquals("Chime", value(activity, R.id.unity_device_ringtone))
        val indicator = activity.findViewById<CompoundButton>(R.id.unity_device_inside_indicator_switch)
        // INDICATOR_LIGHT was written as 0, so the switch starts off, and a tap writes 1.
        assertFalse(indicator.isChecked)
        indicator.performClick()
        waitFor { onLock(UnityParameterIndex.INDICATOR_LIGHT) == 1 }
        assertEquals(1, onLock(UnityParameterIndex.INDICATOR_LIGHT))
        assertNull(locks.other.getUnitySetting(UnityParameterIndex.INDICATOR_LIGHT.lockCommKey.toInt()))
        // A new activity from the same intent must read 1 back and show the switch on.
        val reopened = Robolectric.buildActivity(UnitySettingsActivity::class.java, intent).setup().get()
        waitFor { reopened.findViewById<CompoundButton>(R.id.unity_device_inside_indicator_switch).isChecked }
        assertTrue(reopened.findViewById<CompoundButton>(R.id.unity_device_inside_indicator_switch).isChecked)
    }

    @Test
    fun theKeypadPageLeadsToTheOperatingModeThatIsWrittenToTheLock() {
        val activity = start(R.id.nav_unity_settings_keypad, "lock-un2")
        // ONE_TOUCH_LOCK was written as 1, so the checked switch shows the page has read the lock.
        waitFor { activity.findViewById<CompoundButton>(R.id.unity_keypad_one_touch_switch).isChecked }
        // OPERATING_MODE 0 shows as NORMAL.
        assertEquals("NORMAL", value(activity, R.id.unity_operating_mode))

        activity.findViewById<View>(R.id.unity_operating_mode).performClick()
        // The operating-mode page's views exist only once it is shown, hence the safe call on its
        // radio button.
        waitFor { page(activity) is UnityOperatingModeSettingsFragment && activity.findViewById<CompoundButton>(R.id.unity_op_mode_normal)?.isChecked == true }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.unity_op_mode_vacation).visibility)
        assertEquals("Unity opmode normal 1\nUnity opmode normal 2\n", activity.findViewById<TextView>(R.id.unity_op_mode_explanation).text.toString())

        activity.findViewById<View>(R.id.unity_op_mode_privacy).performClick()
        // Choosing privacy writes 2 as the lock's operating mode.
        waitFor { onLock(UnityParameterIndex.OPERATING_MODE) == 2 }
        assertEquals(2, onLock(UnityParameterIndex.OPERATING_MODE))
        assertNull(locks.other.getUnitySetting(UnityParameterIndex.OPERATING_MODE.lockCommKey.toInt()))
    }

    @Test
    fun theKeypadSecurityRowOpensItsPageWhichWritesTheShutdownTime() {
        val activity = start(R.id.nav_unity_settings_keypad, "lock-un4")
        waitFor { activity.findViewById<CompoundButton>(R.id.unity_keypad_one_touch_switch).isChecked }

        activity.findViewById<View>(R.id.unity_keypad_security_button).performClick()
        val shown = { id: Int -> activity.findViewById<TextView>(id)?.text?.toString().orEmpty() }
        waitFor { page(activity) is UnityKeypadSecuritySettingsFragment && shown(R.id.unity_keypad_shutdown_time_value).isNotEmpty() }
        // WRONG_CODE 5 and SHUTDOWN_TIMER 180 show as 5 codes and 180 seconds.
        assertEquals("5 codes", shown(R.id.unity_keypad_wrong_code_limit_value))
        assertEquals("180 seconds", shown(R.id.unity_keypad_shutdown_time_value))

        val bar = activity.findViewById<SeekBar>(R.id.unity_keypad_shutdown_time)
        // Setting progress alone does not call onStopTrackingTouch, so the listener is called here
        // to make the page save; progress 20 is expected to be written as 30 seconds.
        bar.progress = 20
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        waitFor { onLock(UnityParameterIndex.SHUTDOWN_TIMER) == 30 }
        assertEquals(30, onLock(UnityParameterIndex.SHUTDOWN_TIMER))
        assertNull(locks.other.getUnitySetting(UnityParameterIndex.SHUTDOWN_TIMER.lockCommKey.toInt()))
        assertEquals("30 seconds", shown(R.id.unity_keypad_shutdown_time_value))
    }

    @Test
    fun theRingtoneRowOpensTheRingtonePageWhichSetsTheDoorbellVolume() {
        val activity = start(R.id.nav_unity_settings_device, "lock-un3")
        waitFor { value(activity, R.id.unity_device_ringtone).isNotEmpty() }

        activity.findViewById<View>(R.id.unity_device_ringtone).performClick()
        // The ringtone page shows a spinner while it loads: the looper is left alone from here.
        val ringtonePage = page(activity)
        assertTrue(ringtonePage is UnityRingtoneSettingsFragment)
        // Reads the page's view model by reflection from viewModel$delegate, the field Kotlin
        // keeps for a by-delegated property, and takes the Lazy's value; if the property is
        // renamed or stops being delegated, getDeclaredField throws NoSuchFieldException.
        val model = (UnityRingtoneSettingsFragment::class.java.getDeclaredField("viewModel\$delegate")
            .apply { isAccessible = true }.get(ringtonePage) as Lazy<*>).value as RingtoneViewModel
        // Polls every 10 ms, at most 300 times or about three seconds, since the looper is not
        // run; the asserts after it fail if the value never came.
        repeat(300) { if (model.volumeUiState.value.selectedVolume == null) Thread.sleep(10) }
        assertEquals("Loud", model.volumeUiState.value.selectedVolume?.name)
        assertEquals("Chime", model.ringtoneUiState.value.selectedRingtone?.name)

        // Setting 2, the value already at the lock, and then 1, the state must end at Success with
        // Off shown and 1 at the lock.
        model.setRingtoneVolume(2)
        model.setRingtoneVolume(1)
        repeat(300) { if (model.volumeUiState.value.state != SettingsUpdatedState.Success) Thread.sleep(10) }
        assertEquals(SettingsUpdatedState.Success, model.volumeUiState.value.state)
        assertEquals("Off", model.volumeUiState.value.selectedVolume?.name)
        // The doorbell volume is written to the opened lock only.
        assertEquals(1, onLock(UnityParameterIndex.DOORBELL_VOLUME))
        assertNull(locks.other.getUnitySetting(UnityParameterIndex.DOORBELL_VOLUME.lockCommKey.toInt()))
    }
}
