package com.brabefen.luna.ui.startup

import com.brabefen.luna.AppStart
import com.brabefen.luna.onboard.SetupOnboardActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start: the launcher sends a signed-out user to the onboarding screen. */
@RunWith(RobolectricTestRunner::class)
class LandingPageTest {

    @Test
    fun signedOutStartShowsOnboarding() {
        assertEquals(SetupOnboardActivity::class.java, AppStart.launch().javaClass)
    }
}
