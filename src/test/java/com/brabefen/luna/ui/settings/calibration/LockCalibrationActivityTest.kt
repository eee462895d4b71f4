package com.brabefen.luna.ui.settings.calibration

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.LockActionResult
import com.brabefen.ble2.proto.LockState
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
import com.brabefen.luna.waitUntil
import com.quabevan.model.data.capabilities.Calibration
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import androidx.core.util.Pair as AndroidPair

/** The lock screen opens the calibration screen: the user turns the bolt by hand, step by step, and the lock gets its angles. */
@RunWith(RobolectricTestRunner::class)
class LockCalibrationActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val written = mutableListOf<String>()
    private var controller: ActivityController<LockCalibrationActivity>? = null

    @After
    fun tearDown() {
        // Stopping the screen ends its link to the lock and the ping that keeps the link up.
        controller?.pause()?.stop()?.destroy()
        manager.connectionFactory = null
    }

    private fun start(lockId: String, vararg angles: Int): LockCalibrationActivity {
        app.initToLevel(1)
        val lock = Lock(lockId).apply { name = "Front"; serial = "K1K0000001"; setHouseID("house-1") }
        LockData(lock).save()
        LockCapabilitiesRepository(BrabeFenAPIClientWrapper(BrabeFenAPIRestAdapter.getAPI())).getLocal()
            .saveDeviceCapabilities(lock.id, LockCapabilities().apply { standalone = true; calibrationType = Calibration.SINGLE_TURN })
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val readings = angles.toMutableList()
        manager.connectionFactory = BrabeFenBluetoothManager.ConnectionFactory { id, _, _ ->
            object : BrabeFenBluetoothManager.GenericBluetoothConnection(id) {
                override fun disconnect() = Unit
                override fun getAutoLockDuration() = Single.just(AndroidPair(false, 30))
                override fun setAutoLockDuration(seconds: Int, instant: Boolean) =
                    Single.just(AndroidPair(instant, seconds)).doOnSuccess { written += "autoLock=$seconds" }
                override fun getCurrentAngle() = Single.just(readings.removeAt(0))
                override fun setParameter(name: String, value: Int) =
                    Single.just(JSONObject().put("value", value)).doOnSuccess { written += "$name=$value" }
                override fun getLockState() = Single.just(LockState.Unlocked)
                override fun sendLockAction(action: LockAction) =
                    Single.just(LockActionResult(action, if (action == LockAction.LOCK) LockState.Locked else LockState.Unlocked))
            }
        }
        // As the lock screen opens it.
        val intent = LockCalibrationActivity.createIntent(app, lock.id)
        return Robolectric.buildActivity(LockCalibrationActivity::class.java, intent).setup().also { controller = it }.get()
    }

    private fun waitFor(lockId: String, condition: () -> Boolean) {
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0F", lockId), condition)
        assertEquals(true, condition())
    }

    /** Taps continue once the screen shows [text] and asks for it. */
    private fun LockCalibrationActivity.continueAt(lockId: String, text: String) {
        waitFor(lockId) { positiveButton.visibility == View.VISIBLE && contentTextView.text.toString() == text }
        positiveButton.performClick()
    }

    @Test
    fun handSetAnglesBecomeTheLocksLimitsThenTheAutoLockComesBackAndTheTestStarts() {
        val connection = URL(cloud.baseUrl() + "locks/lock-k1/calibration/resources").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"steps\":{\"ManualLock\":{\"instructionText\":\"Lock it by hand\"}}}".toByteArray()) }
        assertEquals(200, connection.responseCode)
        val activity = start("lock-k1", 10000, 3000)

        activity.continueAt("lock-k1", app.getString(R.string.calibration_step_instruction, "PrepareForCalibration"))
        activity.continueAt("lock-k1", "Lock it by hand")
        activity.continueAt("lock-k1", app.getString(R.string.calibration_step_instruction, "ManualUnlock"))
        waitFor("lock-k1") { activity.fragmentFrame.visibility == View.VISIBLE }
        assertEquals(
            listOf(
                "autoLock=0", "ORIENTATION=2", "STALL_POSITION_CW=10800", "TARGET_POSITION_CW=9800",
                "STALL_POSITION_CCW=2200", "TARGET_POSITION_CCW=3200", "autoLock=30",
            ),
            written,
        )
    }
}
