package com.brabefen.luna.onboard.third.party

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.texts
import com.brabefen.luna.utils.phone.SupportedCountryCode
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
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signUp = listOf("SE"))
        val app = ApplicationProvider.getApplicationContext<Application>()
        val activity = Robolectric.buildActivity(
            OnboardThirdPartyActivity::class.java, OnboardThirdPartyActivity.createIntent(app, "google", "google-token", "step-1")
        ).setup().get()
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        assertTrue(texts(activity.window.decorView).contains(activity.getString(R.string.enter_contact_method)))
    }
}
