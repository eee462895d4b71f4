package com.brabefen.luna.ui.settings.calibration.reskin

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.LockAction
import com.brabefen.ble2.LockActionResult
import com.brabefen.ble2.proto.LockState
import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.capability.LockCapabilities
import com.brabefen.luna.model.intermediary.LockData
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.calibration.reskin.state.CalibrateState
import com.brabefen.luna.ui.settings.calibration.reskin.state.DialogState
import com.brabefen.luna.waitUntil
import com.quabevan.model.data.capabilities.Calibration
import io.reactivex.Single
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import androidx.core.util.Pair as AndroidPair

/** The lock screen and the lock's settings open this screen to calibrate the lock, step by step. */
@RunWith(RobolectricTestRunner::class)
class LockCalibrationReskinnedActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()
    private val manager = BrabeFenBluetoothManager.getInstance()
    private val written = mutableListOf<String>()
    private var lockId = ""

    @After
    fun tearDown() {
        manager.connectionFactory = null
    }

    /** A single-turn lock whose bolt reads [angles] one after another as the user turns it. */
    private fun start(lockId: String, vararg angles: Int): LockCalibrationReskinnedViewModel {
        app.initToLevel(1)
        this.lockId = lockId
        val lock = Lock(lockId).apply { name = "Front"; setHouseID("house-1") }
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
                override fun sendLockAction(action: LockAction) =
                    Single.just(LockActionResult(action, if (action == LockAction.LOCK) LockState.Locked else LockState.Unlocked))
                        .doOnSuccess { written += action.name }
            }
        }
        val intent = LockCalibrationReskinnedActivity.createIntent(app, lock.id, -1)
        val activity = Robolectric.buildActivity(LockCalibrationReskinnedActivity::class.java, intent).setup().get()
        return ViewModelProvider(activity)[LockCalibrationReskinnedViewModel::class.java]
    }

    private fun LockCalibrationReskinnedViewModel.waitFor(state: CalibrateState) {
        waitUntil(500, 10, scanAnswering(manager, "00:11:22:33:44:0C", lockId)) { uiState.value.calibrateState == state }
        assertEquals(state, uiState.value.calibrateState)
    }

    /** The user sets the bolt locked, then unlocked, each time tapping continue. */
    private fun LockCalibrationReskinnedViewModel.turnByHand() {
        for (step in listOf(CalibrateState.ReadyForCalibrating, CalibrateState.CalibrationClosedLocked, CalibrateState.CalibrationClosedUnlocked)) {
            waitFor(step)
            onContinue()
        }
    }

    @Test
    fun handSetAnglesBecomeTheStallAndTargetAnglesThenTheAutoLockComesBack() {
        val connection = URL(cloud.baseUrl() + "locks/lock-c1/calibration/resources").openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"steps\":{\"ManualLock\":{\"instructionText\":\"Lock it by hand\"}}}".toByteArray()) }
        assertEquals(200, connection.responseCode)
        val viewModel = start("lock-c1", 10000, 3000)
        viewModel.waitFor(CalibrateState.ReadyForCalibrating)
        viewModel.onContinue()
        viewModel.waitFor(CalibrateState.CalibrationClosedLocked)
        assertEquals("Lock it by hand", viewModel.uiState.value.calibrationAssetsModel?.instructionText)
        viewModel.onContinue()
        viewModel.waitFor(CalibrateState.CalibrationClosedUnlocked)
        viewModel.onContinue()
        viewModel.waitFor(CalibrateState.CalibrationComplete)
        assertEquals(
            listOf(
                "autoLock=0", "ORIENTATION=2", "STALL_POSITION_CW=10800", "TARGET_POSITION_CW=9800",
                "STALL_POSITION_CCW=2200", "TARGET_POSITION_CCW=3200", "autoLock=30", "LOCK", "UNLOCK",
            ),
            written,
        )
    }

    @Test
    fun anglesTooCloseTogetherAskForTheExtentsDialogAndWriteNoAngle() {
        val viewModel = start("lock-c2", 5000, 3000)
        var dialog: DialogState? = null
        CoroutineScope(Dispatchers.Unconfined).launch { dialog = viewModel.errorDialogState.first() }
        viewModel.turnByHand()
        repeat(300) { if (dialog == null) { ShadowLooper.idleMainLooper(); Thread.sleep(10) } }
        assertEquals(DialogState.ShowExtentsCalibrationErrorDialog, dialog)
        assertEquals(listOf("autoLock=0"), written)
    }
}
