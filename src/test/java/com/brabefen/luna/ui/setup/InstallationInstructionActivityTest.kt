/*
 * Checks that the install-guide screen, opened with the lock instruction type, shows the lock
 * headline once its continue button appears, and that continuing finishes it with RESULT_SKIP. The
 * screen is built from the intent that InstallationInstructionActivity.createIntent makes, with a
 * plain activity as the opener.
 */
package com.brabefen.luna.ui.setup

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.InstallInstructionsType
import com.brabefen.luna.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The lock setup shows the install guide between its steps. */
@RunWith(RobolectricTestRunner::class)
class InstallationInstructionActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val app = ApplicationProvider.getApplicationContext<Luna>()

    @Test
    fun theLockGuideShowsItsStepAndContinuingSkipsToTheNextStep() {
        // The app is brought to init level 1 before any activity is built, because setup() runs
        // the screen's creation at once.
        app.initToLevel(1)
        // A bare Activity serves only as the Context that createIntent is handed.
        val opener = Robolectric.buildActivity(Activity::class.java).setup().get()
        val intent = InstallationInstructionActivity.createIntent(opener, InstallInstructionsType.LockInstallInstructions, null, "S-guide", 212)
        val activity = Robolectric.buildActivity(InstallationInstructionActivity::class.java, intent).setup().get()

        val continueButton = activity.findViewById<Button>(R.id.install_instructions_continue_btn)
        // The button is polled until it is visible, and the headline is checked only after that.
        waitUntil { continueButton.visibility == View.VISIBLE }
        assertEquals(app.getString(R.string.setup_devices_how_to_install_lock_hl),
            activity.findViewById<TextView>(R.id.install_instructions_message_primary).text.toString())

        // Continuing must finish the screen with RESULT_SKIP rather than an OK result, which is
        // what lets the lock setup move on to its next step.
        continueButton.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(InstallationInstructionActivity.RESULT_SKIP, shadowOf(activity).resultCode)
    }
}
