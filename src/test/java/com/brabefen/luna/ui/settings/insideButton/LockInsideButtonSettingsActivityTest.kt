package com.brabefen.luna.ui.settings.insideButton

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.ui.settings.insideButton.viewModel.InsideButtonSettingViewModel.InsideButtonRequestState
import com.brabefen.luna.Luna
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The inside-button screen, opened from the lock settings for one lock, looks the lock up first. */
@RunWith(RobolectricTestRunner::class)
class LockInsideButtonSettingsActivityTest {

    @Test
    fun aLockTheAppDoesNotKnowEndsInFailure() {
        Luna.getApp().initToLevel(1)
        val intent = LockInsideButtonSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), "no-such-lock")
        val activity = Robolectric.buildActivity(LockInsideButtonSettingsActivity::class.java, intent).setup().get()

        waitUntil(200, 10) { activity.viewModel.insideButtonRequestState.value is InsideButtonRequestState.Failure }
        assertTrue(activity.viewModel.insideButtonRequestState.value is InsideButtonRequestState.Failure)
    }
}
