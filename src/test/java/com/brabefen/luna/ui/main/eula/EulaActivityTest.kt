/*
 * Checks the licence screen that the house list opens for an updated licence. The screen starts
 * with its agree button disabled. The test ticks the privacy and offers boxes, taps agree, and
 * checks that the screen finishes with RESULT_OK and returns the offers choice as a boolean extra.
 */
package com.brabefen.luna.ui.main.eula

import android.app.Activity
import android.widget.CheckBox
import android.widget.Button
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The house list asks for the updated licence this way: the answer goes back as the screen's result. */
@RunWith(RobolectricTestRunner::class)
class EulaActivityTest {

    @Test
    fun agreeingReturnsTheMarketingChoiceToTheCaller() {
        // The four boolean arguments are passed as they stand; only the screen's own code gives
        // them meaning.
        val intent = EulaActivity.createIntent(ApplicationProvider.getApplicationContext(), false, true, true, true)
        val activity = Robolectric.buildActivity(EulaActivity::class.java, intent).setup().get()
        val agree = activity.findViewById<Button>(R.id.eula_i_agree_button)

        // Checked before any box is ticked, so this is the screen's starting state.
        assertFalse(agree.isEnabled)
        activity.findViewById<CheckBox>(R.id.privacy_policy_check_box).isChecked = true
        // Ticking the offers box is what should make the returned marketing extra true.
        activity.findViewById<CheckBox>(R.id.accept_offers_check_box).isChecked = true
        agree.performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The default of false means a result without the extra fails this check, just as a false
        // value would.
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra(EulaActivity.MARKETING_RESULT, false))
    }
}
