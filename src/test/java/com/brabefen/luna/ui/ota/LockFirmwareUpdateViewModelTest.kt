package com.brabefen.luna.ui.ota

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiState
import com.brabefen.luna.Luna
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The firmware screen, opened from the lock screen or settings for one lock, checks the lock's firmware first. */
@RunWith(RobolectricTestRunner::class)
class LockFirmwareUpdateViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun aLockTheAppDoesNotKnowHasNoFirmwareToShow() {
        Luna.getApp().initToLevel(1)
        val intent = LockFirmwareUpdateActivity.createIntent(RuntimeEnvironment.getApplication(), "no-such-lock", 0)
        val activity = Robolectric.buildActivity(LockFirmwareUpdateActivity::class.java, intent).setup().get()
        val viewModel = ViewModelProvider(activity)[LockFirmwareUpdateViewModel::class.java]

        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.firmwareInfoState.value != LockFirmwareUpdateCommonUiState.Loading) break
            Thread.sleep(10)
        }
        assertEquals(LockFirmwareUpdateCommonUiState.ServerError, viewModel.firmwareInfoState.value)
    }
}
