package com.brabefen.luna.doorpositionsensors.ota

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.doorpositionsensors.ota.viewmodel.DoorPositionSensorFirmwareUpdateCheckViewModel
import com.brabefen.luna.repository.DeviceResourceRepository
import com.brabefen.luna.standin.CloudApiRule
import com.quabevan.BrabeFen
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The sensor's firmware update, opened as the lock screen opens it, checks the cloud first; a failed check shows its error. */
@RunWith(RobolectricTestRunner::class)
class DoorPositionSensorFirmwareUpdateActivityTest {

    @get:Rule
    val server = CloudApiRule()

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
        val viewModel = DoorPositionSensorFirmwareUpdateCheckViewModel(
            Dispatchers.IO, BrabeFen.restClient(), DeviceResourceRepository(), "no-such-sensor", "SN-1")
        for (i in 0 until 500) {
            if (viewModel.uiState.value.viewState is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Error) break
            Thread.sleep(10)
        }
        assertTrue(viewModel.uiState.value.viewState is DoorPositionSensorFirmwareUpdateCheckViewModel.ViewState.Error)
    }
}
