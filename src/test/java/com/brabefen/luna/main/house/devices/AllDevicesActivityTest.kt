/*
 * Opens the all-devices screen for one house id under Robolectric, checks that the add-new label
 * is drawn and the activity is live, then sends a back press and expects the activity to be
 * finishing.
 */
package com.brabefen.luna.main.house.devices

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AllDevicesActivityTest {

    @Test
    fun showsTheScreenAndBackClosesIt() {
        val intent = AllDevicesActivity.createIntent(ApplicationProvider.getApplicationContext(), "house-1")
        val activity = Robolectric.buildActivity(AllDevicesActivity::class.java, intent).setup().get()
        // Runs the tasks queued on the main looper, so whatever setup posted has drawn before the
        // visible text is read.
        ShadowLooper.idleMainLooper()
        assertTrue(AppStart.visibleText(activity.window.decorView).contains(activity.getString(R.string.accessory_management_add_new)))
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()

        assertTrue(activity.isFinishing)
    }
}
