/*
 * Drives the calibration screen end to end under Robolectric, against the cloud from CloudApiRule
 * and a lock peripheral (peer) reached through Bluetooth scans. start seeds the local lock and its
 * capabilities, grants Bluetooth, and registers the lock with the cloud before building the
 * activity. It keeps the controller so tearDown can stop the screen. Each step is reached by
 * polling with waitFor, which keeps peer answering scans, and is then passed by tapping the
 * positive button. The tests end by reading the parameters the screen wrote back to peer.
 */
package com.brabefen.luna.ui.settings.calibration

import android.Manifest
import android.app.Activity
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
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
import com.brabefen.luna.waitUntil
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The lock screen opens the calibration screen: the user turns the bolt by hand, step by step, and the lock gets its angles. */
@RunWith(RobolectricTestRunner::class)
class LockCalibrationActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    /**
     * AUTO_LOCK_DURATION starts at 30, so each test can check that it is back at 30 however
     * calibration ends.
     */
    private val peer = LockPeripheralStandIn().apply { setParameterAtLock("AUTO_LOCK_DURATION", 30) }
    /**
     * Set by start and read by tearDown; it stays null if a test fails before the screen is built.
     */
    private var controller: ActivityController<LockCalibrationActivity>? = null

    @After
    fun tearDown() {
        // Stopping the screen ends its link to the lock and the ping that keeps the link up.
        controller?.pause()?.stop()?.destroy()
        // The manager comes from getInstance and is shared across tests, so its connectionFactory
        // is reset here rather than left for the next test.
        manager.connectionFactory = null
    }

    private fun start(lockId: String): LockCalibrationActivity {
        // standalone with SINGLE_TURN calibration selects the step sequence these tests walk:
        // PrepareForCalibration, ManualLock, ManualUnlock.
        app.initToLevel(1)
        val lock = Lock(lockId).apply { name = "Front"; serial = "K1K0000001"; setHouseID("house-1") }
        LockData(lock).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply { standalone = true; calibrationType = Calibration.SINGLE_TURN })
        // Both the permission and an enabled adapter must be in place before the screen starts
        // looking for the lock.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        LockPeripheralLink.knownToCloud(cloud, lockId, "K1K0000001", "house-1")
        // As the lock screen opens it.
        val intent = LockCalibrationActivity.createIntent(app, lock.id)
        return Robolectric.buildActivity(LockCalibrationActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun waitFor(lockId: String, condition: () -> Boolean) {
        // On each poll scanAnswering makes peer answer at the fixed address as lockId. The
        // assertion afterwards turns a timeout into a failure.
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0F", lockId, peer), condition)
        assertEquals(true, condition())
    }

    /** Taps continue once the screen shows [text] and asks for it. */
    private fun LockCalibrationActivity.continueAt(lockId: String, text: String) {
        waitFor(lockId) { positiveButton.visibility == View.VISIBLE && contentTextView.text.toString() == text }
        positiveButton.performClick()
    }

    @Test
    fun handSetAnglesBecomeTheLocksLimitsThenTheAutoLockComesBackAndTheTestStarts() {
        // This PUT gives the ManualLock step the cloud text "Lock it by hand". The other steps
        // show calibration_step_instruction filled with the step's name.
        val connection = URL(cloud.baseUrl() + "locks/lock-k1/calibration/resources").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"steps\":{\"ManualLock\":{\"instructionText\":\"Lock it by hand\"}}}".toByteArray()) }
        assertEquals(200, connection.responseCode)
        val activity = start("lock-k1")

        activity.continueAt("lock-k1", app.getString(R.string.calibration_step_instruction, "PrepareForCalibration"))
        // The bolt is placed before the tap that ends the lock step, because that tap is when the
        // locked angle is read.
        peer.turnBoltTo(10000)
        activity.continueAt("lock-k1", "Lock it by hand")
        // The locked angle is read as the step ends: the bolt is turned back once the next step asks for it.
        val unlockStep = app.getString(R.string.calibration_step_instruction, "ManualUnlock")
        waitFor("lock-k1") { activity.positiveButton.visibility == View.VISIBLE && activity.contentTextView.text.toString() == unlockStep }
        peer.turnBoltTo(3000)
        activity.continueAt("lock-k1", unlockStep)
        waitFor("lock-k1") { activity.fragmentFrame.visibility == View.VISIBLE }
        // From hand-set 10000 and 3000, each stall lies 800 beyond its hand-set angle (10800,
        // 2200) and each target 1000 back inside its stall (9800, 3200). AUTO_LOCK_DURATION is
        // back at its starting 30, and the visible fragmentFrame means the test began.
        assertEquals(
            listOf(2, 10800, 9800, 2200, 3200, 30),
            listOf("ORIENTATION", "STALL_POSITION_CW", "TARGET_POSITION_CW", "STALL_POSITION_CCW", "TARGET_POSITION_CCW", "AUTO_LOCK_DURATION")
                .map { peer.getParameter(it) },
        )
    }

    /** Angles too close together fail; quitting there leaves with the quit's result, no test starts, and the auto-lock comes back. */
    @Test
    fun quittingAtTheAngleErrorLeavesCancelledWithoutTheTestAndTheAutoLockComesBack() {
        // Same path as the first test, but the bolt is set to 10000 and then 9000. These angles
        // fail, and the screen shows a MaterialDialog instead of starting the test.
        val connection = URL(cloud.baseUrl() + "locks/lock-k2/calibration/resources").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"steps\":{\"ManualLock\":{\"instructionText\":\"Lock it by hand\"}}}".toByteArray()) }
        assertEquals(200, connection.responseCode)
        val activity = start("lock-k2")

        activity.continueAt("lock-k2", app.getString(R.string.calibration_step_instruction, "PrepareForCalibration"))
        peer.turnBoltTo(10000)
        activity.continueAt("lock-k2", "Lock it by hand")
        val unlockStep = app.getString(R.string.calibration_step_instruction, "ManualUnlock")
        waitFor("lock-k2") { activity.positiveButton.visibility == View.VISIBLE && activity.contentTextView.text.toString() == unlockStep }
        peer.turnBoltTo(9000)
        activity.continueAt("lock-k2", unlockStep)
        waitFor("lock-k2") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()

        waitFor("lock-k2") { peer.getParameter("AUTO_LOCK_DURATION") == 30 }
        // Idling runs the posted work, so isFinishing and the result code can be read.
        ShadowLooper.idleMainLooper()
        assertEquals(true, activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        // fragmentFrame stays hidden, so no test was started after the quit.
        assertEquals(false, activity.fragmentFrame.visibility == View.VISIBLE)
    }
}
