/*
 * Follows the path from the account settings to the linked accounts screen. The test sets up
 * UserSettingsActivity and clicks the linked accounts row by its text. It then builds
 * LinkedAccountActivity from the intent that click started, and checks that the title is among the
 * new screen's texts.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.texts
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linked accounts as the account settings open them (linking and unlinking: LinkedAccountListViewModelTest). */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun accountSettingsOpenTheLinkedAccounts() {
        val settings = Robolectric.buildActivity(
            UserSettingsActivity::class.java,
            UserSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), false),
        ).setup().get()
        // Idles the looper so the settings screen is drawn before the click searches its texts.
        ShadowLooper.idleMainLooper()
        click(settings.window.decorView, settings.getString(R.string.user_settings_linked_accounts))
        // nextStartedActivity is the intent the click started. Robolectric records it but does not
        // launch it, so the test builds the activity itself.
        val linked = Robolectric.buildActivity(LinkedAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        // Ten 16 ms frames let the new screen draw its content.
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        val texts = texts(linked.window.decorView)
        assertTrue(texts.toString(), texts.contains(linked.getString(R.string.linked_accounts_title)))
    }

    private fun click(root: View, text: String) {
        // Fully qualified so it reaches the top-level helper rather than this method. Idling
        // afterwards runs the click's handlers.
        com.brabefen.luna.click(root, text)
        ShadowLooper.idleMainLooper()
    }
}
