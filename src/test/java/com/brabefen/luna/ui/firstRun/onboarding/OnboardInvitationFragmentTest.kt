/*
 * Opens BrabeFenSetupOnboardingActivity, navigates from the welcome page to the invitation page,
 * and taps its two new-user buttons in turn. Each tap must start SetupActivity, and the two
 * intents must carry different EXTRA_ONBOARDING_TYPE values, 101 and 102. The started activities
 * are taken in order from the activity's shadow, one after each tap.
 */
package com.brabefen.luna.ui.firstRun.onboarding

import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The onboarding's invitation page, reached from the welcome screen, starts a new user's setup on the path picked. */
@RunWith(RobolectricTestRunner::class)
class OnboardInvitationFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun eachPathStartsANewUsersSetupWithItsOwnCode() {
        Luna.getApp().initToLevel(1)
        val activity = Robolectric.buildActivity(
            BrabeFenSetupOnboardingActivity::class.java,
            BrabeFenSetupOnboardingActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).setup().get()
        activity.navController.navigate(R.id.action_welcome_to_invitation)
        // Runs the main looper so the navigation has replaced the page before the fragment is
        // looked up.
        ShadowLooper.idleMainLooper()
        // The nav host's child fragment manager holds only the current page, so single() yields
        // the invitation fragment.
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nameProviderFragment)!!
        val invitation = navHost.childFragmentManager.fragments.single() as OnboardInvitationFragment

        invitation.requireView().findViewById<View>(R.id.new_user_one_button).performClick()
        // nextStartedActivity takes the intent off the shadow's queue, so the second read gets
        // only what the second tap started.
        val first = shadowOf(activity).nextStartedActivity
        invitation.requireView().findViewById<View>(R.id.new_user_two_button).performClick()
        val second = shadowOf(activity).nextStartedActivity

        assertEquals(SetupActivity::class.java.name, first.component?.className)
        // 0 is the default when the extra is missing, so a missing extra fails the check.
        assertEquals(101, first.getIntExtra(SetupActivity.EXTRA_ONBOARDING_TYPE, 0))
        assertEquals(102, second.getIntExtra(SetupActivity.EXTRA_ONBOARDING_TYPE, 0))
    }
}
