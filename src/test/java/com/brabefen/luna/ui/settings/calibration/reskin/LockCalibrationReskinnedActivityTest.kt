/*
 * Walks the reskinned calibration screen through its CalibrateState steps, with two lock
 * peripherals answering scans, front and back, and checks which parameters land on which. start
 * saves both locks with the same capabilities and cloud entries and sets scan, the pair of
 * answerers that frames runs between frames. front is the one calibrated in each test. continueAt
 * waits on the activity's LockCalibrationReskinnedViewModel state together with the continue
 * label, runs the user's action at the door, then taps. Errors are read as texts from the latest
 * dialog's decor view.
 */
package com.brabefen.luna.ui.settings.calibration.reskin

import android.Manifest
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.LockPeripheralLink
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.calibration.reskin.state.CalibrateState
import com.brabefen.luna.ui.setup.DeviceInstallationWebviewActivity
import com.brabefen.luna.waitFramesUntil
import com.quabevan.model.data.capabilities.Calibration
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The lock screen and the lock's settings open this screen to calibrate the lock, step by step. */
@RunWith(RobolectricTestRunner::class)
class LockCalibrationReskinnedActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * The order matches the expected lists in the assertions, which append AUTO_LOCK_DURATION as
     * the sixth entry.
     */
    private val angles = listOf("ORIENTATION", "STALL_POSITION_CW", "TARGET_POSITION_CW", "STALL_POSITION_CCW", "TARGET_POSITION_CCW")

    // Two locks in reach: the one calibrated and another.
    private val front = LockPeripheralStandIn().apply { setParameterAtLock("AUTO_LOCK_DURATION", 30) }
    /**
     * Different auto-lock values (30 on front, 60 on back) show which peripheral each write
     * reached.
     */
    private val back = LockPeripheralStandIn().apply { setParameterAtLock("AUTO_LOCK_DURATION", 60) }
    /**
     * Rebuilt by start. frames calls each entry on every step, so both locks keep answering while
     * the screen connects.
     */
    private var scan = listOf<() -> Unit>()
    private var controller: ActivityController<LockCalibrationReskinnedActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * Opens the screen for the single-turn lock [lockId] (the front stand-in, at [address]) as the lock's settings do;
     * [otherId] is the other lock in reach. Each test has its own locks: the app's lock link outlives a test.
     */
    private fun start(lockId: String, address: String, otherId: String, otherAddress: String, doorSense: Boolean = false): LockCalibrationReskinnedActivity {
        app.initToLevel(1)
        // Each scan answer pairs an address and lock id with its peripheral; back's answerer runs
        // before front's.
        scan = listOf(scanAnswering(manager, otherAddress, otherId, back), scanAnswering(manager, address, lockId, front))
        // The two locks get distinct serials but the same house, capabilities and doorSense
        // setting, and both are registered with the cloud.
        for ((id, serial) in listOf(lockId to "C1C0000001", otherId to "C2C0000002")) {
            val lock = Lock(id).apply { name = "Front"; this.serial = serial; setHouseID("house-1") }
            LockData(lock).save()
            LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
                .saveDeviceCapabilities(lock.id, LockCapabilities().apply { standalone = true; calibrationType = Calibration.SINGLE_TURN; this.doorSense = doorSense })
            LockPeripheralLink.knownToCloud(cloud, id, serial, "house-1")
        }
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // Built as the lock's settings build it, with -1 as createIntent's last argument.
        val intent = LockCalibrationReskinnedActivity.createIntent(app, lockId, -1)
        return Robolectric.buildActivity(LockCalibrationReskinnedActivity::class.java, intent).setup().also { controller = it }.get()
    }

    /** Waits (the working screen's spinner never lets the looper idle) until [done] holds. */
    private fun frames(done: () -> Boolean) {
        waitFramesUntil(step = { scan.forEach { it() } }, done = done)
        // Repeating the check turns a frame-wait timeout into a failure.
        assertEquals(true, done())
    }

    /** Once the screen asks for [state], the user does [atTheDoor] and taps the step's continue button. */
    private fun LockCalibrationReskinnedActivity.continueAt(state: CalibrateState, atTheDoor: () -> Unit = {}) {
        // ViewModelProvider on the activity returns the view model instance the screen already
        // holds, so uiState is the one on screen.
        val model = ViewModelProvider(this)[LockCalibrationReskinnedViewModel::class.java]
        val button = getString(2132083860)
        // The state and the continue label must both hold before the door action runs and the
        // button is tapped.
        frames { model.uiState.value.calibrateState == state && button in texts(this) }
        atTheDoor()
        click(this, button)
    }

    @Test
    fun handSetAnglesBecomeTheStallAndTargetAnglesThenTheAutoLockComesBack() {
        val connection = URL(cloud.baseUrl() + "locks/lock-c1/calibration/resources").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"steps\":{\"ManualLock\":{\"instructionText\":\"Lock it by hand\"}}}".toByteArray()) }
        assertEquals(200, connection.responseCode)
        val activity = start("lock-c1", "00:11:22:33:44:0C", "lock-c2", "00:11:22:33:44:1C")
        activity.continueAt(CalibrateState.ReadyForCalibrating)
        activity.continueAt(CalibrateState.CalibrationClosedLocked) {
            assertEquals(true, "Lock it by hand" in texts(activity))
            // The bolt is placed before the tap that ends the locked step.
            front.turnBoltTo(10000)
        }
        activity.continueAt(CalibrateState.CalibrationClosedUnlocked) { front.turnBoltTo(3000) }
        frames { app.getString(R.string.calibration_complete_title) in texts(activity) }
        // For 10000 and 3000, front gets stalls 10800 and 2200 and targets 9800 and 3200, and its
        // auto-lock returns to 30. back keeps zeros and its 60, so nothing was written to the
        // other lock.
        assertEquals(listOf(2, 10800, 9800, 2200, 3200, 30), (angles + "AUTO_LOCK_DURATION").map { front.getParameter(it) })
        assertEquals(listOf(0, 0, 0, 0, 0, 60), (angles + "AUTO_LOCK_DURATION").map { back.getParameter(it) })
    }

    @Test
    fun anglesTooCloseTogetherAskForTheExtentsDialogAndWriteNoAngle() {
        val activity = start("lock-c3", "00:11:22:33:44:2C", "lock-c4", "00:11:22:33:44:3C")
        activity.continueAt(CalibrateState.ReadyForCalibrating)
        // 5000 and 3000 are only 2000 apart, which the screen rejects.
        activity.continueAt(CalibrateState.CalibrationClosedLocked) { front.turnBoltTo(5000) }
        activity.continueAt(CalibrateState.CalibrationClosedUnlocked) { front.turnBoltTo(3000) }
        val dialog = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }.orEmpty() }
        // After the failed step the main looper is never idle, not even for a frame: it is stepped a task at a time.
        val message = app.getString(R.string.settings_calibration_extents_failure_msg)
        // Runs one main-looper task at a time, at most 20000 tasks, and checks the dialog every 50
        // tasks. return@run leaves as soon as the message shows.
        run { repeat(20000) { if (it % 50 == 0 && message in dialog()) return@run; shadowOf(Looper.getMainLooper()).runOneTask() } }
        assertEquals(true, message in dialog())
        // Every name, AUTO_LOCK_DURATION included, reads 0 on front, unlike the success case.
        assertEquals(listOf(0, 0, 0, 0, 0, 0), (angles + "AUTO_LOCK_DURATION").map { front.getParameter(it) })
    }

    /** A lock with DoorSense but no door sensor fails the magnetometer step: the error's Learn more opens the installation guide. */
    @Test
    fun theMagnetometerErrorsLearnMoreOpensTheInstallationGuide() {
        // With doorSense set, the magnetometer step follows ReadyForCalibrating. It is passed with
        // the reg_continue_btn_text button, not the step's continue label.
        val activity = start("lock-c5", "00:11:22:33:44:4C", "lock-c6", "00:11:22:33:44:5C", doorSense = true)
        activity.continueAt(CalibrateState.ReadyForCalibrating)
        val next = app.getString(R.string.reg_continue_btn_text)
        frames { next in texts(activity) }
        click(activity, next)
        val dialog = { ShadowDialog.getLatestDialog()?.window?.decorView?.let { texts(it) }.orEmpty() }
        val message = app.getString(R.string.settings_calibration_auto_magnetometer_failure_msg)
        frames { message in dialog() }
        // Learn more is found by its text inside the dialog's decor view.
        click(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(R.string.learn_more))
        // nextStartedActivity removes and returns the started intent, whose component must be the
        // installation guide.
        assertEquals(DeviceInstallationWebviewActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
    }
}
