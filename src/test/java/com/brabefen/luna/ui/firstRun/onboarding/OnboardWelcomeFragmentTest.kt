/*
 * openWelcome starts BrabeFenSetupOnboardingActivity and returns it with the fragment its nav host
 * shows first. Each test taps one welcome button and reads the next started activity from the
 * activity's shadow. For the device-setup button, the started SetupActivity must carry onboarding
 * type 226. That intent is then launched itself, and its first started activity must be
 * SetupRegistrationActivity.
 */
package com.brabefen.luna.ui.firstRun.onboarding

import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.R
import com.brabefen.luna.onboard.login.LoginActivity
import com.brabefen.luna.onboard.registration.SetupRegistrationActivity
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.setup.SetupActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The legacy onboarding opens on the welcome screen: sign-in leads to the login, the device setup
 * path to a new user's setup, which makes the account first.
 */
@RunWith(RobolectricTestRunner::class)
class OnboardWelcomeFragmentTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun openWelcome(): Pair<BrabeFenSetupOnboardingActivity, OnboardWelcomeFragment> {
        Luna.getApp().initToLevel(1)
        val activity = Robolectric.buildActivity(
            BrabeFenSetupOnboardingActivity::class.java,
            BrabeFenSetupOnboardingActivity.createIntent(ApplicationProvider.getApplicationContext())
        ).setup().get()
        val navHost = activity.supportFragmentManager.findFragmentById(R.id.nameProviderFragment)!!
        // single() holds because the nav host shows only its start page at this point.
        return activity to navHost.childFragmentManager.fragments.single() as OnboardWelcomeFragment
    }

    @Test
    fun theDeviceSetupPathStartsANewUsersSetupWhichMakesTheAccountFirst() {
        val (activity, welcome) = openWelcome()

        welcome.binding.welcomeDeviceSetup.performClick()

        val setup = shadowOf(activity).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setup.component?.className)
        // 0 is what getIntExtra returns without the extra, so a missing extra fails the check.
        assertEquals(226, setup.getIntExtra(SetupActivity.EXTRA_ONBOARDING_TYPE, 0))
        // Builds SetupActivity from the very intent the welcome screen started, so the extra it
        // carries decides what SetupActivity opens next.
        val setupActivity = Robolectric.buildActivity(SetupActivity::class.java, setup).setup().get()
        assertEquals(SetupRegistrationActivity::class.java.name, shadowOf(setupActivity).nextStartedActivity.component?.className)
    }

    @Test
    fun signInOpensTheLogin() {
        val (activity, welcome) = openWelcome()

        welcome.binding.welcomeSignIn.performClick()

        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
