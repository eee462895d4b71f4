/*
 * Runs ForgotMyPwdViewModel against CloudApiRule's server, mixing the view model's calls with raw
 * HTTP calls made through post. The test creates an account and lets the view model load its
 * countries. It then requests a code for a local number and gets CodeSent, carrying the
 * international identifier and a step token. The code is verified over HTTP and the returned
 * access token is stored. The password reset follows and is proved by a new sign-in. A number
 * without an account instead turns on showCommonError.
 */
package com.brabefen.luna.onboard.forgotpwd.vm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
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

/** A forgotten password: the account of the phone number gets a code, and the new password is set after it. */
@RunWith(RobolectricTestRunner::class)
class ForgotMyPwdViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private val json = "application/json".toMediaType()

    /**
     * Sends a synchronous JSON POST to the rule's base URL, with the x-step-token header only when
     * step is given. Callers must close the response or read it inside use.
     */
    private fun post(path: String, body: String, step: String? = null) = OkHttpClient().newCall(
        Request.Builder().url(cloud.baseUrl() + path).post(body.toRequestBody(json))
            .apply { step?.let { header("x-step-token", it) } }.build()
    ).execute()

    private fun viewModel(): ForgotMyPwdViewModel {
        // The global country response allows only SE for forgotten passwords, and it is set before
        // the view model is built.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(forgotPassword = listOf("SE"))
        val settings = UserSettingRepository(BrabeFenAPIRestAdapter.getAPI())
        return ForgotMyPwdViewModel(
            ApplicationProvider.getApplicationContext<Application>(), settings, RecaptchaHelper(), FetchAllCountriesUseCase(settings), Dispatchers.IO
        )
    }

    @Test
    fun theCodeSentToThePhoneLetsANewPasswordBeSet(): Unit = runBlocking {
        post("users", """{"phone":"+46701234567","firstName":"Dana","password":"old-pass"}""").close()
        // The flow starts signed out, with no access token in the config.
        LunaConfig.getConfig().accessToken = null
        val vm = viewModel()
        // Waits for the loaded country list before the region is chosen.
        withTimeout(10_000) { vm.uiState.first { it.countryList != null } }
        vm.onRegionChanged("SE")

        // The number is given in local form with a leading 0; the assert below expects the view
        // model to send it as the same number with the +46 code.
        vm.requestCode("0701234567")
        // The first event emitted after the request must be CodeSent, otherwise the cast throws.
        val sent = withTimeout(10_000) { vm.eventFlow.first() } as ForgotMyPwdEvent.CodeSent
        assertEquals("+46701234567", sent.identifier)
        // The code from the message signs the account in and answers the step of the new password.
        val verified = post("validate/phone", """{"value":"+46701234567","code":"123456"}""", sent.stepToken)
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject }
        // The access token returned by the verification is put into the config before the reset
        // runs.
        LunaConfig.getConfig().accessToken = verified["accessToken"].asString

        // The reset uses the step token returned by the verification, not the one from CodeSent.
        vm.resetPassword(verified["stepToken"].asString, "N3w-Passw0rd!")
        assertEquals(ForgotMyPwdEvent.PasswordReset, withTimeout(10_000) { vm.eventFlow.first() })
        // The reset counts as proven only if signing in over HTTP with the new password succeeds.
        val signIn = post("session", """{"identifier":"+46701234567","password":"N3w-Passw0rd!"}""")
        assertTrue(signIn.use { it.isSuccessful })
    }

    @Test
    fun aNumberWithoutAnAccountShowsTheError(): Unit = runBlocking {
        val vm = viewModel()
        withTimeout(10_000) { vm.uiState.first { it.countryList != null } }
        // No account holds this number, so the request has to end in the common-error flag within
        // 10 s.
        vm.requestCode("709999999")
        withTimeout(10_000) { vm.uiState.first { it.showCommonError } }
    }
}
