/*
 * Runs two onboarding screens under Robolectric. The first test starts the whole
 * OnboardThirdPartyActivity from createIntent with a provider, credential and step token. The
 * second composes ThirdPartyAccountExistContent alone in a plain ComponentActivity, with fixed
 * state and recording or no-op callbacks. Both tests look up on-screen text through shared helpers
 * and match it against string resources, after idling the main looper so composition has run.
 */
package com.brabefen.luna.onboard.third.party

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.click
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.onboard.third.party.ui.ThirdPartyAccountExistContent
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistUiState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistViewState
import com.brabefen.luna.texts
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.utils.phone.SupportedCountryCode
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** The third-party sign-in host as create-account starts it: it opens on the new account's security details. */
@RunWith(RobolectricTestRunner::class)
class OnboardThirdPartyActivityTest {

    @Test
    fun opensOnTheSecurityDetails() {
        // Sets the shared sign-up country list before the activity is built.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signUp = listOf("SE"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        // setup() takes the activity through create, start and resume before get returns it.
        val activity = Robolectric.buildActivity(
            OnboardThirdPartyActivity::class.java, OnboardThirdPartyActivity.createIntent(app, "google", "google-token", "step-1")
        ).setup().get()
        // Ten steps of 16 ms each advance the main looper clock by about 160 ms in total, so the
        // composition can settle before the screen's text is read.
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        // Passes if any text in the window's view tree equals the enter_contact_method string.
        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.enter_contact_method)))
    }

    /** The account-exists step, with the messaging app installed: its WeChat button starts the WeChat sign-in. */
    @Test
    fun theAccountExistsWechatButtonStartsTheWechatSignIn() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Counts WeChat clicks. Every other callback is a no-op, so only this one is observed.
        var wechat = 0
        activity.setContent {
            MainTheme {
                // The state is passed in directly, so no view model and no installed-app check
                // take part.
                ThirdPartyAccountExistContent(
                    uiState = ThirdPartyAccountExistUiState(isWechatInstalled = true, isSupportGoogleLogin = true),
                    viewState = ThirdPartyAccountExistViewState.NONE,
                    bannerState = rememberPelneTroBannerState(BannerType.NEGATIVE_BANNER, BannerConfig.defaults(MainTheme.colors.backgroundPrimary)),
                    isLoading = false,
                    onWechatClick = { wechat++ },
                    setLoading = {},
                    onNavigateSecurityInfo = { _, _, _ -> },
                    onNavigateOTPVerify = { _, _, _, _ -> },
                    dismissAttemptsLimitError = {},
                    dismissCommonError = {},
                    resetFrequentOperation = {},
                )
            }
        }
        // Runs pending main-looper tasks so the content is composed before it is searched.
        ShadowLooper.idleMainLooper()
        click(activity, activity.getString(R.string.third_party_account_exist_wechat_button_text))
        // Exactly one call: a click that fired twice or not at all fails the test.
        assertEquals(1, wechat)
    }
}
