/*
 * Opens the firmware update screen for a hub ID the cloud has no record of, and checks that it
 * ends in CHECKING_FOR_UPDATES_ERROR with no update availability set. The result arrives after the
 * activity is built, so the test idles the main looper and polls the view model's state until the
 * error appears or the tries run out.
 */
package com.brabefen.luna.alarms.ota

import android.os.Looper
import com.brabefen.luna.Luna
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.standin.CloudApiRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The alarm's firmware update screen, opened for a hub, first asks the cloud for updates. */
@RunWith(RobolectricTestRunner::class)
class AlarmFirmwareUpdateActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun anAlarmTheCloudDoesNotKnowShowsTheCheckFailing() {
        Luna.getApp().initToLevel(1)
        val hub = AlarmHub.default().copy(ID = "no-such-alarm")
        val intent = AlarmFirmwareUpdateActivity.createIntent(RuntimeEnvironment.getApplication(), hub, false)
        val activity = Robolectric.buildActivity(AlarmFirmwareUpdateActivity::class.java, intent).setup().get()
        val viewModel = activity.firmwareUpdateViewModel

        // At most 300 rounds, 10 ms apart; on timeout the assertion below reports the last state
        // seen.
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.state.value.processingState == AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_ERROR) break
            Thread.sleep(10)
        }
        assertEquals(AlarmFirmwareViewState.ProcessingState.CHECKING_FOR_UPDATES_ERROR, viewModel.state.value.processingState)
        // Availability stays null: the failed check sets neither true nor false.
        assertEquals(null, viewModel.state.value.isFirmwareUpdateAvailable)
    }
}
