/*
 * Tests the sensor firmware update screen and its check view model against the cloud rule's
 * server. A sensor the cloud does not know ends the check in Error, and an offered update reaches
 * the matching sensor over Bluetooth. For the success path, the cloud is given the sensor, its
 * latest firmware and the image. A background thread keeps two sensors advertising, because the
 * screen's progress keeps the main looper busy.
 */
package com.brabefen.luna.doorpositionsensors.ota

import androidx.test.core.app.ApplicationProvider
import com.brabefen.ble2.BrabeFenBluetoothManager
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateCheckViewModel
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.standin.DoorPositionSensorStandIn
import com.brabefen.luna.standin.KeypadPeripheralLink
import com.brabefen.luna.texts
import com.brabefen.luna.waitFramesUntil
import com.quabevan.BrabeFen
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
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
import org.robolectric.shadows.ShadowLooper

/**
 * The sensor's firmware update, opened as the lock screen opens it, checks the cloud first; a failed check shows its
 * error, an offered update is carried to the sensor over Bluetooth.
 */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorFirmwareUpdateActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    /**
     * Only checks that opening with an unknown sensor id does not finish the activity at once.
     */
    @Test
    fun opensAsTheLockScreenOpensIt() {
        Luna.getApp().initToLevel(1)
        val intent = DoorPositionSensorFirmwareUpdateActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "no-such-sensor", "SN-1", true)
        val activity = Robolectric.buildActivity(DoorPositionSensorFirmwareUpdateActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun aSensorTheCloudDoesNotKnowEndsTheCheckInError() {
        Luna.getApp().initToLevel(1)
        // The view model is built with the IO dispatcher, so the check runs off the main thread
        // and the loop below only polls its state.
        val viewModel = DoorPositionSensorFirmwareUpdateCheckViewModel(
            Dispatchers.IO, BrabeFen.restClient(), DeviceResourceRepository(), "no-such-sensor", "SN-1")
        // Polls up to 500 times at 10 ms, about five seconds, then asserts anyway, so a timeout
        // fails as a plain assertion.
        for (i in 0 until 500) {
            if (viewModel.uiState.value.viewState is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Error) break
            Thread.sleep(10)
        }
        assertTrue(viewModel.uiState.value.viewState is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Error)
    }

    @Test
    fun anOfferedUpdateIsCarriedToTheSensorAndTheScreenEndsInSuccess() {
        Luna.getApp().initToLevel(1)
        // The three resources are linked: the current version 1.0 keys both the latest-firmware
        // answer offering 2.0 and the image sent to the sensor.
        cloud.put("doorpositionsensors/dps-1", """{"_id":"dps-1","serialNumber":"X1DPS0001","lockID":"lock-1","currentFirmwareVersion":"1.0"}""")
        cloud.put("doorpositionsensors/dps-1/latest-firmware/1.0", """{"updateInfo":{"version":"2.0"}}""")
        cloud.put("doorpositionsensors/dps-1/get-firmware/1.0", """{"image":"sensor firmware 2.0"}""")
        val manager = BrabeFenBluetoothManager.getInstance()
        // The shadow adapter is switched on before any scan starts.
        shadowOf(manager.bluetoothAdapter!!).setEnabled(true)
        // The sensor being updated, and another one nearby that is not.
        val sensor1 = DoorPositionSensorStandIn()
        val sensor2 = DoorPositionSensorStandIn()
        // Two sensors answer scans under different addresses and serials; only X1DPS0001 matches
        // the intent, so sensor2 must receive nothing.
        val nearby = KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:D2", "X1DPS0002", sensor2::receive)
        val answering = KeypadPeripheralLink.scanAnswering(manager, "00:11:22:33:44:D1", "X1DPS0001", sensor1::receive)
        val intent = DoorPositionSensorFirmwareUpdateActivity.createIntent(
            ApplicationProvider.getApplicationContext(), "dps-1", "X1DPS0001", true)
        // The update page's progress keeps the main looper busy from the start, so the sensors advertise meanwhile.
        val advertising = thread {
            // Stops once sensor1 holds firmware, or after 3000 rounds of about 10 ms; each round
            // advertises both sensors once.
            repeat(3000) {
                if (sensor1.firmware != null) return@thread
                nearby()
                answering()
                Thread.sleep(10)
            }
        }
        val activity = Robolectric.buildActivity(DoorPositionSensorFirmwareUpdateActivity::class.java, intent).setup().get()
        waitFramesUntil(3000) { activity.getString(R.string.your_vsm_is_updated) in texts(activity) }
        // Waits at most one second for the advertising thread to end after the screen shows
        // success.
        advertising.join(1000)

        assertTrue(activity.getString(R.string.your_vsm_is_updated) in texts(activity))
        // The bytes written to the sensor equal the cloud's whole get-firmware answer.
        assertEquals("""{"image":"sensor firmware 2.0"}""", sensor1.firmware?.decodeToString())
        assertNull(sensor2.firmware)
    }
}
