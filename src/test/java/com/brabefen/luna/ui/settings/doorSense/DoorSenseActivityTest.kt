package com.brabefen.luna.ui.settings.doorSense

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.commons.widgets.RippleTitleValueView
import com.brabefen.luna.model.User
import com.brabefen.luna.nodes
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.DoorPositionSensorStandIn
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.main.house.settings.SettingsTabFragment
import com.brabefen.luna.ui.main.keychain.signedInAccount
import com.brabefen.luna.ui.settings.LockSettingsActivity
import com.brabefen.luna.ui.settings.accessManagement.houseFromTheLauncher
import com.brabefen.luna.ui.settings.calibration.reskin.LockCalibrationReskinnedActivity
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.waitUntil
import com.brabefen.luna.texts
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The lock settings' DoorSense page: it leads to the sensor's install guide, and enabling runs the calibration, which ends the page. */
@RunWith(RobolectricTestRunner::class)
class DoorSenseActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val settings = mutableListOf<ActivityController<LockSettingsActivity>>()

    /** The lock settings pause background sync while they show: stopping them turns it on again for the next tests. */
    @After
    fun tearDown() {
        settings.forEach { it.pause().stop().destroy() }
        User.setCurrentUser(null)
        LunaConfig.getConfig().currentUserID = null
    }

    @Test
    fun theGuideOpensAndEnablingCalibratesTheLockThenCloses() {
        val intent = DoorSenseActivity.createIntent(ApplicationProvider.getApplicationContext(), "lock-ds", "S-ds")
        val activity = Robolectric.buildActivity(DoorSenseActivity::class.java, intent).setup().get()
        val guide = activity.getString(R.string.setup_devices_install_door_sense_button_text_redesign)
        waitUntil { guide in texts(activity) }

        click(activity, guide)
        assertEquals(DeviceInstallationWebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.onEnableDoorSense()
        val calibration = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LockCalibrationReskinnedActivity::class.java.name, calibration.component!!.className)
        assertFalse(activity.isFinishing)
        shadowOf(activity).receiveResult(calibration, Activity.RESULT_OK, null)
        assertTrue(activity.isFinishing)
    }

    /**
     * From the launcher, of two locks with DoorSense whose door sensor is not set up (one in each house), the first's
     * DoorSense row in its settings opens this page, not the disable dialog; its enable runs the lock's calibration,
     * whose DoorSense steps calibrate that lock's sensor. The lock then reports its door closed: its settings reopened
     * show DoorSense on, and the row opens the disable dialog. The other lock's sensor is left as it was.
     */
    @Test
    fun aLockWhoseSensorIsNotSetUpOpensThisPageWhoseCalibrationLeavesTheLockReportingItsDoor() {
        cloud.signedInAccount("Home", "Cabin")
        cloud.put("appfeatures/2025.3.0", """{"enableLockSettingsNewDoorsense":true}""")
        val manager = BrabeFenBluetoothManager.getInstance()
        val sensors = listOf(DoorPositionSensorStandIn(), DoorPositionSensorStandIn())
        val scans = sensors.mapIndexed { i, sensor ->
            cloud.put("devices/capabilities/S$i", """{"doorSense":true,"hasMagnetometer":true}""")
            scanAnswering(manager, "00:11:22:33:D5:0$i", "L$i", LockPeripheralStandIn().apply { fitDoorSensor(sensor) })
        }
        val scan = { scans.forEach { it() } }
        shadowOf(Luna.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)

        // The house's settings tab, its lock's row.
        val house = houseFromTheLauncher("Home")
        house.findViewById<View>(R.id.house_tab_settings).performClick()
        ShadowLooper.idleMainLooper()
        val tab = house.supportFragmentManager.findFragmentById(R.id.house_fragment_container) as SettingsTabFragment
        val doors = tab.requireView().findViewById<RecyclerView>(R.id.settings_tab_recycler)
        var row: View? = null
        waitUntil(step = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }) {
            row = doors.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<View>(R.id.device_settings_text)
            row != null
        }
        (row!!.parent as View).performClick()
        val opener = shadowOf(house).nextStartedActivity
        house.finish()
        /** The lock's settings, once they have read the door state from the lock over its link. */
        fun lockSettings(): LockSettingsActivity {
            val activity = Robolectric.buildActivity(LockSettingsActivity::class.java, opener).setup().also { settings += it }.get()
            waitUntil(500, 10, scan) { activity.lock.hasOpenBLConnection() && activity.lock.doorState != DoorState.UNKNOWN }
            return activity
        }

        val first = lockSettings()
        first.findViewById<View>(R.id.lockSettingsDoorsenseContainer).performClick()
        val request = shadowOf(first).nextStartedActivity
        assertEquals(DoorSenseActivity::class.java.name, request?.component?.className)
        val page = Robolectric.buildActivity(DoorSenseActivity::class.java, request).setup().get()
        val enable = page.getString(R.string.enable_door_sense)
        waitUntil { enable in texts(page) }
        // Its button (the page's title says the same).
        val button = nodes(page.window.decorView)
            .last { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == enable } }
        generateSequence(button) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()

        // The user does what each step of the calibration asks (the bolt, then the door open, ajar and closed) and goes on.
        val asked = shadowOf(page).nextStartedActivityForResult.intent
        val calibration = Robolectric.buildActivity(LockCalibrationReskinnedActivity::class.java, asked).setup().get()
        val next = listOf(calibration.getString(2132083860), calibration.getString(R.string.reg_continue_btn_text))
        val done = calibration.getString(R.string.calibration_complete_btn_text)
        waitFramesUntil(6000, scan) {
            val shown = texts(calibration)
            next.firstOrNull { it in shown }?.let { click(calibration, it) }
            done in shown
        }
        click(calibration, done)
        shadowOf(page).receiveResult(asked, shadowOf(calibration).resultCode, shadowOf(calibration).resultIntent)

        settings.removeAt(0).pause().stop().destroy()
        val reopened = lockSettings()
        assertEquals(DoorState.CLOSED, reopened.lock.doorState)
        val doorSense = reopened.findViewById<RippleTitleValueView>(R.id.lockSettingsDoorsenseContainer)
        assertEquals(reopened.getString(2132086124), doorSense.valueView.text.toString())
        doorSense.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(reopened.supportFragmentManager.findFragmentByTag("Manage Doorsense"))
        val calibrated = setOf(DoorState.OPEN, DoorState.CLOSED, DoorState.AJAR).map { it.ordinal }.toSet()
        assertEquals(listOf(calibrated, null), sensors.map { it.calibration })
    }
}
