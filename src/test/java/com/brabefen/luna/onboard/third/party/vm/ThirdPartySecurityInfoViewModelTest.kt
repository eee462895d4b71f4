/*
 * Follows ThirdPartySecurityInfoViewModel through a third-party sign-up on the CloudApiRule
 * server. A signup request for an email identifier returns a step token. That token, with a
 * provider name and credential, goes into the SavedStateHandle the model is built with. The test
 * waits for the model's dial code, then submits a national phone number twice: first as is, then
 * after onReceiveEmailChanged(true). It checks the event from the second submit against the dial
 * code and against a step token different from the one given.
 */
package com.brabefen.luna.onboard.third.party.vm

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.phone.SupportedCountryCode
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The security details of a new third-party account: an email unless declined, then the code to the phone under the step. */
@RunWith(RobolectricTestRunner::class)
class ThirdPartySecurityInfoViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun aDeclinedEmailLetsTheCodeGoToThePhone(): Unit = runBlocking {
        // Sets the shared sign-up country list before the model is built.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signUp = listOf("SE"))
        // The step a third-party sign-in answers when its account has no phone number yet.
        val step = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users/signup")
                .post("""{"identifierType":"email","identifier":"ana@example.com"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["stepToken"].asString }
        val settings = UserSettingRepository(BrabeFenAPIRestAdapter.getAPI())
        // A fresh SavedStateHandle holds the provider, credential and step token under the keys
        // the model reads them from.
        val vm = ThirdPartySecurityInfoViewModel(
            ApplicationProvider.getApplicationContext<Application>(),
            SavedStateHandle(mapOf("identifier" to "google", "credential" to "google-token", "stepToken" to step)),
            settings, RecaptchaHelper(), FetchAllCountriesUseCase(settings), Dispatchers.IO,
        )
        // Waits for a non-empty regionCodeValue and keeps it to build the expected identifier.
        val dialCode = withTimeout(10_000) { vm.uiState.first { it.regionCodeValue.isNotEmpty() } }.regionCodeValue

        // No email has been given and the receive-email flag is not yet set.
        vm.submit("0701234567")
        // Read straight from uiState.value with no wait, so emailInvalid must already be set when
        // submit returns.
        assertTrue(vm.uiState.value.emailInvalid)

        vm.onReceiveEmailChanged(true)
        // Same number again, now with the receive-email flag set to true.
        vm.submit("0701234567")
        val sent = withTimeout(10_000) { vm.eventFlow.first() }
        // Worked example: if the dial code is +46, the submitted 0701234567 must come out as
        // +46701234567, with the national leading zero dropped.
        assertEquals(dialCode + "701234567", sent.identifier)
        // The event must carry a new, non-empty step token, not the one passed in through
        // SavedStateHandle.
        assertTrue(sent.stepToken.isNotEmpty() && sent.stepToken != step)
    }
}
