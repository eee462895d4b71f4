/*
 * A Robolectric test that builds DualLockErrorActivity from its own intent, checks the header
 * title and the hidden back arrow, and checks that the screen's button finishes it.
 */
package com.brabefen.luna.ui.main.house.lock

import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The dual-lock error screen hides the header's back arrow; its button is the way out. */
@RunWith(RobolectricTestRunner::class)
class DualLockErrorActivityTest {

    @Test
    fun showsTheErrorAndItsButtonClosesTheScreen() {
        val intent = DualLockErrorActivity.createIntent(ApplicationProvider.getApplicationContext())
        // setup() takes the activity through create, start and resume, so its views are laid out.
        val activity = Robolectric.buildActivity(DualLockErrorActivity::class.java, intent).setup().get()

        assertEquals(activity.getString(R.string.dual_lock_error_title), activity.findViewById<TextView>(R.id.header_action_bar_title).text)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.header_back_button).visibility)

        activity.findViewById<View>(R.id.dual_lock_operation_error_button).performClick()

        // Clicking the button has put the activity into finishing.
        assertTrue(activity.isFinishing)
    }
}
