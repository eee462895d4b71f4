package com.brabefen.luna.doorpositionsensors.settings

import android.Manifest
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.ble2.proto.DoorState
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.waitFramesUntil
import com.brabefen.luna.doorpositionsensors.calibration.viewmodel.DoorPositionSensorCalibrationViewModel
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensor
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.openingstyle.viewmodel.DoorPositionSensorOpeningStyleViewModel
import com.brabefen.luna.doorpositionsensors.repository.DoorPositionSensorRepository
import com.brabefen.luna.doorpositionsensors.reset.DoorPositionSensorResetActivity
import com.brabefen.luna.doorpositionsensors.reset.viewmodel.DoorPositionSensorResetViewModel
import com.brabefen.luna.model.intermediary.DoorPositionSensorData
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.scanAnswering
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.DoorPositionSensorStandIn
import com.brabefen.luna.standin.LockPeripheralStandIn
import com.brabefen.luna.waitUntil
import com.quabevan.network.AuResult
import com.quabevan.BrabeFen
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The door sensor's settings, opened as the house's device list opens them, and the pages they lead to. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorSettingsActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Before
    fun sensorOnTheCloud() {
        // The app is brought to level 1 before any page or view model is made; the sensor written
        // next carries serial SN-DPS-1, lock lock-1, firmware 1.2.3 and battery level 55, which
        // opensOnTheSensorsSettings reads back.
        Luna.getApp().initToLevel(1)
        // Mode 1 is the magnet mode in the sensor's wire form.
        cloudHas(
            "doorpositionsensors/dps-1",
            """{"_id":"dps-1","serialNumber":"SN-DPS-1","lockID":"lock-1","houseID":"house-1","location":"front",
               "settings":{"mode":1},"batteryInfo":{"updatedAt":"","level":55,"state":"ok","icon":""},
               "currentFirmwareVersion":"1.2.3","batteryRaw":55}"""
        )
    }

    private fun cloudHas(path: String, json: String, method: String = "PUT") {
        val connection = URL(cloud.baseUrl().trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        assertEquals(200, connection.responseCode)
    }

    @Test
    fun opensOnTheSensorsSettings() {
        val intent = DoorPositionSensorSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "dps-1")
        val activity = Robolectric.buildActivity(DoorPositionSensorSettingsActivity::class.java, intent).setup().get()
        // The serial number in the ui state is empty until the sensor has been loaded, so a
        // non-empty one is taken as the sign that loading is done.
        waitUntil(500, 10) { activity.viewModel.uiState.value.serialNumber.isNotEmpty() }
        val state = activity.viewModel.uiState.value
        assertEquals("SN-DPS-1", state.serialNumber)
        assertEquals(DoorPositionSensorMode.MAGNET, state.doorPositionSensorSettings.mode)
        assertEquals("1.2.3", state.currentFirmwareVersion)
        assertEquals(55, state.batteryInfo.level)
    }

    private fun openingStyle(): DoorPositionSensorOpeningStyleViewModel {
        // The spinner shows while the current mode is read from the cloud. Waiting until it is
        // gone means each test starts from the stored MAGNET mode.
        val viewModel = DoorPositionSensorOpeningStyleViewModel("dps-1", "SN-DPS-1", Dispatchers.IO)
        waitUntil(500, 10) { !viewModel.uiState.value.showSpinner }
        return viewModel
    }

    @Test
    fun savingTiltKeepsItOnTheCloudAndGoesOnToCalibration() {
        val viewModel = openingStyle()
        assertEquals(DoorPositionSensorMode.MAGNET, viewModel.uiState.value.openingStyle)
        // The choice is made first and only then updateEnableSaveButton is called, which compares
        // it with the stored mode. TILT differs from MAGNET, so save is enabled.
        viewModel.updateOpeningModeState(DoorPositionSensorMode.TILT)
        viewModel.updateEnableSaveButton()
        assertTrue(viewModel.uiState.value.enableSaveButton)

        // Saving moves the view state on from ChangeOpeningStyle, and Calibration is expected
        // next. The sensor is then read back from the cloud, where the new mode is stored under
        // the name Tilt.
        viewModel.updateDoorPositionSensorMode(true)
        waitUntil(500, 10) { viewModel.uiState.value.viewState != DoorPositionSensorOpeningStyleViewModel.ViewState.ChangeOpeningStyle }
        assertEquals(DoorPositionSensorOpeningStyleViewModel.ViewState.Calibration, viewModel.uiState.value.viewState)
        val saved = runBlocking { BrabeFen.restClient().getDoorPositionSensor("dps-1") }
        assertEquals("Tilt", (saved as AuResult.Success).value.settings.mode.name)
    }

    @Test
    fun theSameModeAgainCannotBeSaved() {
        val viewModel = openingStyle()
        // Choosing MAGNET again equals the stored mode, so the save button stays disabled.
        viewModel.updateOpeningModeState(DoorPositionSensorMode.MAGNET)
        viewModel.updateEnableSaveButton()
        assertFalse(viewModel.uiState.value.enableSaveButton)
    }

    @Test
    fun resetForgetsTheSensorAndWithoutTheCloudEndsInNoConnection() {
        // Building the reset view model starts the reset itself, with no further call. After
        // Success, getDoorPositionSensor for dps-1 fails because the sensor is gone from the
        // cloud.
        val viewModel = DoorPositionSensorResetViewModel("dps-1", "SN-DPS-1", DeviceResourceRepository(), Dispatchers.IO)
        waitUntil(500, 10) { viewModel.uiState.value.viewState != DoorPositionSensorResetViewModel.ViewState.Resetting }
        assertEquals(DoorPositionSensorResetViewModel.ViewState.Success, viewModel.uiState.value.viewState)
        assertTrue(runBlocking { BrabeFen.restClient().getDoorPositionSensor("dps-1") } is AuResult.Failure)

        cloud.stop()
        val offline = DoorPositionSensorResetViewModel("dps-1", "SN-DPS-1", DeviceResourceRepository(), Dispatchers.IO)
        waitUntil(500, 10) { offline.uiState.value.viewState != DoorPositionSensorResetViewModel.ViewState.Resetting }
        assertEquals(DoorPositionSensorResetViewModel.ViewState.NoConnection, offline.uiState.value.viewState)
    }

    /** The texts of every window (the page and an alert over it). */
    private fun windowTexts(): List<String> {
        val windows = WindowManagerGlobal.getInstance()
        // Every root view that WindowManagerGlobal knows of is read, so an alert's window counts
        // along with the page's. Nodes without a Text property add nothing, because
        // getOrElseNullable falls back to null and orEmpty turns that into an empty list.
        return windows.viewRootNames.flatMap { nodes(windows.getRootView(it)) }
            .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }
    }

    /** Taps the last shown [text] that takes a tap, in any window (an alert's button over the page's). */
    private fun clickLast(text: String) {
        val windows = WindowManagerGlobal.getInstance()
        // For each node showing text, the code walks up its parents to the nearest one with an
        // OnClick action, since the text can sit inside the clickable button. last() takes the
        // final match across all windows, and it throws if nothing matches.
        val node = windows.viewRootNames.flatMap { nodes(windows.getRootView(it)) }
            .filter { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text } }
            .mapNotNull { n -> generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config } }.last()
        // The main looper is not idled here, so callers wait with waitFramesUntil for the result
        // of the tap.
        node.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /** The reset as the settings page opens it: its alert's Cancel keeps the sensor, its Reset resets it. */
    @Test
    fun theResetAlertsCancelKeepsTheSensorAndItsResetResetsIt() {
        val intent = DoorPositionSensorResetActivity.createIntent(ApplicationProvider.getApplicationContext(), "dps-1", "SN-DPS-1")
        val activity = Robolectric.buildActivity(DoorPositionSensorResetActivity::class.java, intent).setup().get()
        val reset = activity.getString(R.string.reset)
        val cancel = activity.getString(R.string.action_cancel)
        waitFramesUntil { reset in windowTexts() }

        // Tapping the page's Reset opens an alert; its Cancel closes the alert, and the sensor is
        // still on the cloud.
        clickLast(reset)
        waitFramesUntil { cancel in windowTexts() }
        clickLast(cancel)
        waitFramesUntil { cancel !in windowTexts() }
        assertTrue(runBlocking { BrabeFen.restClient().getDoorPositionSensor("dps-1") } is AuResult.Success)

        clickLast(reset)
        waitFramesUntil { cancel in windowTexts() }
        // While the alert is open, "Reset" shows twice and clickLast taps the alert's one. The
        // cloud is then polled frame by frame until the sensor is gone.
        clickLast(reset)
        waitFramesUntil { runBlocking { BrabeFen.restClient().getDoorPositionSensor("dps-1") } is AuResult.Failure }
        assertTrue(runBlocking { BrabeFen.restClient().getDoorPositionSensor("dps-1") } is AuResult.Failure)
    }

    @Test
    fun calibratingASensorOnNoKnownLockFails() {
        val viewModel = DoorPositionSensorCalibrationViewModel("SN-DPS-1", DoorPositionSensorRepository(), Dispatchers.IO)
        viewModel.calibrateForOpen()
        waitUntil(500, 10) { viewModel.uiState.value.viewState == DoorPositionSensorCalibrationViewModel.ViewState.Error }
        assertEquals(DoorPositionSensorCalibrationViewModel.ViewState.Error, viewModel.uiState.value.viewState)
    }

    /**
     * The calibration page's two steps (as its buttons call them) go over the Bluetooth link to the sensor's lock,
     * whose fitted sensor takes the open and closed positions and keeps them; the sensor on the other lock nearby
     * is not calibrated.
     */
    @Test
    fun calibrationHasTheSensorOnItsLockTakeTheOpenAndClosedPositions() {
        val sensor1 = DoorPositionSensorStandIn()
        val sensor2 = DoorPositionSensorStandIn()
        val lock1 = LockPeripheralStandIn().apply { fitDoorSensor(sensor1) }
        val lock2 = LockPeripheralStandIn().apply { fitDoorSensor(sensor2) }
        // With i = 0, sensor dps-cal-0 (serial X-CAL-0) is saved on lock-cal-1. With i = 1,
        // dps-cal-1 (serial X-CAL-1) is saved on lock-cal-2. Each lock is also posted to the
        // cloud.
        listOf("lock-cal-1", "lock-cal-2").forEachIndexed { i, lockId ->
            cloudHas("locks", """{"LockID":"$lockId","LockName":"Door $i"}""", "POST")
            DoorPositionSensorData(DoorPositionSensor("dps-cal-$i", "X-CAL-$i", lockId, "house-1", "front", "1.2.3", "55")).save()
        }
        val manager = BrabeFenBluetoothManager.getInstance()
        // The Bluetooth connect permission and an enabled adapter are set up before any scan
        // starts.
        shadowOf(ApplicationProvider.getApplicationContext<Luna>()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        val nearby = scanAnswering(manager, "00:11:22:33:44:C2", "lock-cal-2", lock2)
        val answering = scanAnswering(manager, "00:11:22:33:44:C1", "lock-cal-1", lock1)
        // The view model is for X-CAL-0, whose record names lock-cal-1, so only lock1 and its
        // fitted sensor1 should take part.
        val viewModel = DoorPositionSensorCalibrationViewModel("X-CAL-0", DoorPositionSensorRepository(), Dispatchers.IO)

        viewModel.calibrateForOpen()
        // The third argument passes nearby and answering to waitUntil, which calls them while it
        // waits so that both locks answer the scan.
        waitUntil(1000, 10, { nearby(); answering() }) {
            viewModel.uiState.value.viewState != DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForOpen
        }
        // Once the open step is done the state is PrepareForClose, and calibrateForClose runs the
        // second step.
        assertEquals(DoorPositionSensorCalibrationViewModel.ViewState.PrepareForClose, viewModel.uiState.value.viewState)
        viewModel.calibrateForClose()
        waitUntil(1000, 10) {
            viewModel.uiState.value.viewState != DoorPositionSensorCalibrationViewModel.ViewState.CalibratingForClose
        }

        assertEquals(DoorPositionSensorCalibrationViewModel.ViewState.Success, viewModel.uiState.value.viewState)
        // The calibration of sensor1 holds the ordinals of the door states it took, compared as a
        // set so their order does not matter. The calibration of sensor2 stays null because that
        // sensor was never reached.
        assertEquals(setOf(DoorState.OPEN.ordinal, DoorState.CLOSED.ordinal), sensor1.calibration)
        assertNull(sensor2.calibration)
    }
}
