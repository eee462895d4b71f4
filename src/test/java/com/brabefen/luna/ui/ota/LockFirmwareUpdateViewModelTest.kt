package com.brabefen.luna.ui.ota

import androidx.lifecycle.ViewModelProvider
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.ota.modal.LockFirmwareUpdateCommonUiState
import com.brabefen.luna.Luna
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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

        waitUntil(200, 10) { viewModel.firmwareInfoState.value != LockFirmwareUpdateCommonUiState.Loading }
        assertEquals(LockFirmwareUpdateCommonUiState.ServerError, viewModel.firmwareInfoState.value)
    }
}
