package com.brabefen.luna.ui.settings.doorSense

import android.Manifest
import android.app.Activity
import android.view.View
import android.content.DialogInterface
import android.content.Intent
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.luna.AppStart
import com.brabefen.luna.ui.settings.lock.AutoLockSettingsActivity
import org.junit.Assert.assertNull
import org.robolectric.shadows.ShadowDialog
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

/**
 * The lock settings' DoorSense page: it leads to the sensor's install guide, and enabling runs the calibration, which ends
 * the page. Without that page, the DoorSense dialog of the lock settings and the auto-lock settings sets DoorSense up.
 */
@RunWith(RobolectricTestRunner::class)
class DoorSenseActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private var settings: ActivityController<LockSettingsActivity>? = null
    /** The other screens a test opened: destroyed after it, so the lock connections they hold go with them. */
    private val opened = mutableListOf<ActivityController<out Activity>>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val sensors = listOf(DoorPositionSensorStandIn(), DoorPositionSensorStandIn())
    private val locks = listOf(LockPeripheralStandIn(), LockPeripheralStandIn())
    private lateinit var scan: () -> Unit
    /** A door sensor's calibration once the calibration's DoorSense steps have run. */
    private val calibrated = setOf(DoorState.OPEN, DoorState.CLOSED, DoorState.AJAR).map { it.ordinal }.toSet()

    /** The lock settings pause background sync while they show: stopping them turns it on again for the next tests. */
    @After
    fun tearDown() {
        (listOfNotNull(settings) + opened).forEach { it.pause().stop().destroy() }
        ShadowLooper.idleMainLooper()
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
     * A signed-in account with the houses Home and Cabin, each with a lock in reach with DoorSense (and [capabilities])
     * whose door sensor is not set up.
     */
    private fun twoHouses(capabilities: String = "") {
        cloud.signedInAccount("Home", "Cabin")
        val scans = sensors.mapIndexed { i, sensor ->
            cloud.put("devices/capabilities/S$i", """{"doorSense":true,"hasMagnetometer":true$capabilities}""")
            scanAnswering(manager, "00:11:22:33:D5:0$i", "L$i", locks[i].apply { fitDoorSensor(sensor) })
        }
        scan = { scans.forEach { it() } }
        shadowOf(Luna.getApp()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
    }

    /** From the launcher, the settings the lock's row on the settings tab of the house [name] opens. */
    private fun opener(name: String): Intent {
        val house = houseFromTheLauncher(name)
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
        return shadowOf(house).nextStartedActivity.also { house.finish() }
    }

    /** The lock's settings [opener] opens (the ones open before closed), once they have read the door state from the lock over its link. */
    private fun lockSettings(opener: Intent): LockSettingsActivity {
        settings?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(LockSettingsActivity::class.java, opener).setup().also { settings = it }.get()
        waitUntil(500, 10, scan) { activity.lock.hasOpenBLConnection() && activity.lock.doorState != DoorState.UNKNOWN }
        return activity
    }

    private fun <T : Activity> open(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().also { opened += it }.get()

    /** The calibration [asked] for: the user does what each step asks (the bolt, then the door open, ajar and closed) and goes on to its end. */
    private fun calibrate(asked: Intent): LockCalibrationReskinnedActivity {
        val calibration = open(LockCalibrationReskinnedActivity::class.java, asked)
        val next = listOf(calibration.getString(2132083860), calibration.getString(R.string.reg_continue_btn_text))
        val done = calibration.getString(R.string.calibration_complete_btn_text)
        waitFramesUntil(6000, scan) {
            val shown = texts(calibration)
            next.firstOrNull { it in shown }?.let { click(calibration, it) }
            done in shown
        }
        click(calibration, done)
        return calibration
    }

    /** Taps [view] once it shows enabled (the lock's link enables the rows that need it). */
    private fun tap(view: View) {
        waitUntil(500, 10, scan) { view.isShown && view.isEnabled }
        assertTrue(view.isShown && view.isEnabled)
        view.performClick()
    }

    /** The DoorSense dialog [activity] shows under [tag], which must read [title]: its OK (or [button]) tapped. */
    private fun confirm(activity: AppCompatActivity, tag: String, @StringRes title: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        ShadowLooper.idleMainLooper()
        val dialog = (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog
        assertTrue(activity.getString(title) in AppStart.visibleText(dialog.window!!.decorView))
        dialog.getButton(button).also { assertTrue(it.isEnabled) }.performClick()
    }

    /**
     * From the launcher, of two locks with DoorSense whose door sensor is not set up (one in each house), the first's
     * DoorSense row in its settings opens this page, not the disable dialog; its enable runs the lock's calibration,
     * whose DoorSense steps calibrate that lock's sensor. The lock then reports its door closed: its settings reopened
     * show DoorSense on, and the row opens the disable dialog. The other lock's sensor is left as it was.
     */
    @Test
    fun aLockWhoseSensorIsNotSetUpOpensThisPageWhoseCalibrationLeavesTheLockReportingItsDoor() {
        twoHouses()
        cloud.put("appfeatures/2025.3.0", """{"enableLockSettingsNewDoorsense":true}""")
        val opener = opener("Home")

        val first = lockSettings(opener)
        first.findViewById<View>(R.id.lockSettingsDoorsenseContainer).performClick()
        val request = shadowOf(first).nextStartedActivity
        assertEquals(DoorSenseActivity::class.java.name, request?.component?.className)
        val page = open(DoorSenseActivity::class.java, request)
        val enable = page.getString(R.string.enable_door_sense)
        waitUntil { enable in texts(page) }
        // Its button (the page's title says the same).
        val button = nodes(page.window.decorView)
            .last { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == enable } }
        generateSequence(button) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()

        val asked = shadowOf(page).nextStartedActivityForResult.intent
        val calibration = calibrate(asked)
        shadowOf(page).receiveResult(asked, shadowOf(calibration).resultCode, shadowOf(calibration).resultIntent)

        val reopened = lockSettings(opener)
        assertEquals(DoorState.CLOSED, reopened.lock.doorState)
        val doorSense = reopened.findViewById<RippleTitleValueView>(R.id.lockSettingsDoorsenseContainer)
        assertEquals(reopened.getString(2132086124), doorSense.valueView.text.toString())
        doorSense.performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(reopened.supportFragmentManager.findFragmentByTag("Manage Doorsense"))
        assertEquals(listOf(calibrated, null), sensors.map { it.calibration })
    }

    /**
     * From the launcher, with the new DoorSense page off (as in the session of a sign-in), the DoorSense row of each of
     * two locks whose sensor is not set up opens the dialog that sets it up: its OK runs the lock's calibration, after
     * which the lock reports its door closed. Each set-up lock's row then opens the dialog that turns it off: Cancel
     * changes nothing, OK makes the lock forget the calibration, so reopened settings read no door position and show
     * DoorSense off.
     */
    @Test
    fun withoutThePageTheRowsDialogSetsUpEachLocksSensorAndTurnsASetUpOneOff() {
        twoHouses()
        for (opener in listOf("Home", "Cabin").map(::opener)) {
            val lockSettings = lockSettings(opener)
            tap(lockSettings.findViewById(R.id.lockSettingsDoorsenseContainer))
            confirm(lockSettings, "Manage Doorsense", R.string.enable_door_sense)
            calibrate(shadowOf(lockSettings).nextStartedActivity)
            assertEquals(DoorState.CLOSED, lockSettings(opener).lock.doorState)
        }
        assertEquals(listOf(calibrated, calibrated), sensors.map { it.calibration })

        for (opener in listOf("Home", "Cabin").map(::opener)) {
            val setUp = lockSettings(opener)
            tap(setUp.findViewById(R.id.lockSettingsDoorsenseContainer))
            confirm(setUp, "Manage Doorsense", R.string.disable_doorsense_title, DialogInterface.BUTTON_NEGATIVE)
            assertEquals(DoorState.CLOSED, lockSettings(opener).lock.doorState)

            val again = settings!!.get()
            tap(again.findViewById(R.id.lockSettingsDoorsenseContainer))
            confirm(again, "Manage Doorsense", R.string.disable_doorsense_title)
            waitUntil(500, 10, scan) { again.supportFragmentManager.findFragmentByTag("Manage Doorsense") == null }
            val reopened = lockSettings(opener)
            assertEquals(DoorState.INIT, reopened.lock.doorState)
            assertEquals(reopened.getString(2132086118), reopened.findViewById<RippleTitleValueView>(R.id.lockSettingsDoorsenseContainer).valueView.text.toString())
        }
        assertEquals(listOf(null, null), sensors.map { it.calibration })
    }

    /** The auto-lock settings the auto-lock row of [lockSettings] opens, once they have read the lock. */
    private fun autoLock(lockSettings: LockSettingsActivity): AutoLockSettingsActivity {
        tap(lockSettings.findViewById(R.id.lockSettingsAutoLockContainer))
        val autoLock = open(AutoLockSettingsActivity::class.java, shadowOf(lockSettings).nextStartedActivity)
        waitUntil(500, 10, scan) { ShadowDialog.getShownDialogs().none { it.isShowing } }
        return autoLock
    }

    /**
     * Picks instant auto-lock as the user would: the switch of a lock that only locks at once, else the switch, then
     * "Instantly" in the When list. Returns the dialog that asks to enable DoorSense, if one shows.
     */
    private fun pickInstant(autoLock: AutoLockSettingsActivity, instantOnly: Boolean): MaterialDialog? {
        tap(autoLock.findViewById(R.id.auto_lock_settings_switch))
        ShadowLooper.idleMainLooper()
        if (!instantOnly) {
            tap(autoLock.findViewById(R.id.auto_lock_settings_when_container))
            val list = ShadowDialog.getLatestDialog() as MaterialDialog
            val items = ArrayList<View>()
            waitUntil(step = { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }) {
                list.window!!.decorView.findViewsWithText(items, autoLock.getString(R.string.instantly), View.FIND_VIEWS_WITH_TEXT)
                items.isNotEmpty()
            }
            (items.single().parent as View).performClick()
            list.getActionButton(DialogAction.POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        return (ShadowDialog.getLatestDialog() as? MaterialDialog)?.takeIf { it.isShowing && it.titleView.text.toString() == autoLock.getString(R.string.enable_door_sense) }
    }

    /**
     * From the launcher, the auto-lock settings of two locks whose door sensor is not set up, one that only locks at once
     * and one that also locks after a time: picking instant auto-lock asks to enable DoorSense, and Enable opens the
     * dialog that sets it up through the lock's calibration; the lock then reports its door closed. Reopened, the
     * settings read the set-up sensor from the lock: instant auto-lock is picked without asking and saved to the lock.
     */
    @Test
    fun theAutoLockSettingsSetUpEachLocksSensorThenSaveInstantAutoLock() {
        twoHouses(""","autoLock":["instant"]""")
        cloud.put("devices/capabilities/S1", """{"doorSense":true,"hasMagnetometer":true,"autoLock":["instant","timed"]}""")
        for ((i, opener) in listOf("Home", "Cabin").map(::opener).withIndex()) {
            val autoLock = autoLock(lockSettings(opener))
            val ask = pickInstant(autoLock, instantOnly = i == 0)
            assertNotNull(ask)
            ask!!.getActionButton(DialogAction.POSITIVE).performClick()
            confirm(autoLock, "Manage", R.string.enable_door_sense)
            calibrate(shadowOf(autoLock).nextStartedActivity)
            assertEquals(DoorState.CLOSED, lockSettings(opener).lock.doorState)

            val reopened = autoLock(lockSettings(opener))
            assertNull(pickInstant(reopened, instantOnly = i == 0))
            tap(reopened.findViewById(R.id.auto_lock_settings_save))
            waitUntil(500, 10, scan) { locks[i].getParameter("AUTO_LOCK_INSTANT") == 1 }
            assertEquals(1, locks[i].getParameter("AUTO_LOCK_INSTANT"))
        }
        assertEquals(listOf(calibrated, calibrated), sensors.map { it.calibration })
    }
}
