/*
 * Writes the preferences that the upgrade dialog's Ignore or Later leave behind, then asks
 * OnboardWelcomeViewModel.isPutOff about one recommended offer. It compares that offer with a
 * newer version and with a required type, and then checks how the stored time bounds the put-off
 * window.
 */
package com.brabefen.luna.viewmodel

import com.brabefen.luna.constants.Prefs
import com.brabefen.luna.model.upgrade.UpgradeInfoResponse
import com.brabefen.luna.model.upgrade.UpgradeType
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What the upgrade dialog's Ignore and Later buttons store decides whether the offer comes back. */
@RunWith(RobolectricTestRunner::class)
class OnboardWelcomeViewModelTest {

    private val recommend = UpgradeInfoResponse(UpgradeType.RECOMMEND, "", "2.0")

    @Test
    fun ignoredOrLaterRecommendationIsPutOffButRequiredOrNewerOnesAreNot() {
        Prefs.upgradeTargetVersion = "2.0"
        // Even with a stored time of -1, the recommendation for the stored target version is
        // expected to count as put off.
        Prefs.upgradeIgnoreOrLaterTime = -1
        assertTrue(OnboardWelcomeViewModel.isPutOff(recommend))
        assertFalse(OnboardWelcomeViewModel.isPutOff(recommend.copy(upgradeVersion = "3.0")))
        assertFalse(OnboardWelcomeViewModel.isPutOff(recommend.copy(upgradeType = UpgradeType.UPGRADE)))

        Prefs.upgradeIgnoreOrLaterTime = 1_000L
        // 60_000 ms is one minute after the stored time, which is still inside the window.
        assertTrue(OnboardWelcomeViewModel.isPutOff(recommend, now = 1_000L + 60_000L))
        // 86_400_000 ms is 24 hours, so the window must have ended by one day after the stored
        // time.
        assertFalse(OnboardWelcomeViewModel.isPutOff(recommend, now = 1_000L + 86_400_000L))
    }
}
