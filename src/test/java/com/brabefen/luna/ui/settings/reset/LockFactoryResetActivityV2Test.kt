/*
 * Opens the factory reset screen for a lock id that has no saved lock and checks its steps. The
 * screen starts at Confirm, moves to Resetting once reset() is called, then lands on Failed. The
 * activity must stay open with RESULT_CANCELED, so whatever started it learns that nothing was
 * reset.
 */
package com.brabefen.luna.ui.settings.reset

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reset asks first; a lock the phone doesn't hold is reset nowhere, and the screen stays with a retry. */
@RunWith(RobolectricTestRunner::class)
class LockFactoryResetActivityV2Test {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun anUnknownLockIsNotResetAndTheScreenStays() {
        // No lock row is saved, which is what makes lock-unknown unknown to the app.
        Luna.getApp().initToLevel(1)
        val intent = LockFactoryResetActivityV2.createIntent(ApplicationProvider.getApplicationContext(), "lock-unknown")
        val activity = Robolectric.buildActivity(LockFactoryResetActivityV2::class.java, intent).setup().get()
        assertEquals(LockFactoryResetActivityV2.Step.Confirm, activity.step)

        activity.reset()
        // The wait ends on any step other than Resetting, so the assert below tells Failed apart
        // from any other end step.
        waitUntil(250) { activity.step != LockFactoryResetActivityV2.Step.Resetting }
        assertEquals(LockFactoryResetActivityV2.Step.Failed, activity.step)
        assertFalse(activity.isFinishing)
        // The result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
