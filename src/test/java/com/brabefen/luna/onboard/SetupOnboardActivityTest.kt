/*
 * Opens SetupOnboardActivity under Robolectric, taps its two welcome buttons by their text and
 * checks which activity each tap starts.
 */
package com.brabefen.luna.onboard

import android.view.View
import com.brabefen.luna.R
import com.brabefen.luna.onboard.login.LoginActivity
import com.brabefen.luna.onboard.registration.SetupRegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The welcome chooser as the signed-out start opens it: its buttons open the create-account and sign-in hosts. */
@RunWith(RobolectricTestRunner::class)
class SetupOnboardActivityTest {

    @Test
    fun buttonsOpenCreateAccountAndSignIn() {
        val activity = Robolectric.buildActivity(SetupOnboardActivity::class.java).setup().get()
        // Runs the work the start posted to the main looper before the first tap.
        ShadowLooper.idleMainLooper()

        click(activity.window.decorView, activity.getString(R.string.setup_welcome_primary_button))
        // nextStartedActivity takes the started intent off the queue, so the second check sees
        // only the second tap's start.
        assertEquals(SetupRegistrationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(activity.window.decorView, activity.getString(R.string.setup_welcome_secondary_button))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    private fun click(root: View, text: String) {
        // Idles after the tap so the work the click posts has run before the next check.
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
