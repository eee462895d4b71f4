/*
 * Builds DeviceAlreadyRegisteredActivity from an empty SetupResourcesResponse and the keypad
 * serial KP1234567, and checks that its header, body, what-to-do and quit texts are all on screen.
 */
package com.brabefen.luna.ui.setup.deviceregistered

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.AppStart
import com.brabefen.luna.R
import com.brabefen.luna.model.SetupResourcesResponse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The add-device flow opens this screen for a keypad already on one of the user's locks. */
@RunWith(RobolectricTestRunner::class)
class DeviceAlreadyRegisteredActivityTest {

    @Test
    fun showsTheRegisteredDeviceWithItsQuitAndHelpButtons() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val intent = DeviceAlreadyRegisteredActivity.createIntent(context, SetupResourcesResponse(), "KP1234567")
        val activity = Robolectric.buildActivity(DeviceAlreadyRegisteredActivity::class.java, intent).setup().get()
        // Runs the pending main-looper work so the views have their text before it is read.
        ShadowLooper.idleMainLooper()
        val text = AppStart.visibleText(activity.window.decorView)
        for (id in listOf(R.string.alert_header_registered, R.string.alert_body_registered, R.string.alert_button_what_do, R.string.button_quit)) {
            // This is a substring check, so each string only has to appear somewhere in the
            // collected text.
            assertTrue(text.contains(context.getString(id)))
        }
    }
}
