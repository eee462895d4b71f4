/*
 * Checks that SetupCompleteActivity, opened from its own createIntent, finishes with RESULT_OK
 * when its finish button is pressed. The test uses neither the cloud rule nor app initialization.
 */
package com.brabefen.luna.ui.setup.bridge

import android.app.Activity
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 400-series lock flow ends on this screen; finishing it hands RESULT_OK back to the flow. */
@RunWith(RobolectricTestRunner::class)
class SetupCompleteActivityTest {

    @Test
    fun finishButtonEndsTheFlowWithOk() {
        val intent = SetupCompleteActivity.createIntent(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(SetupCompleteActivity::class.java, intent).setup().get()
        // The click alone must both finish the activity and set RESULT_OK.
        activity.findViewById<Button>(R.id.finishButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
