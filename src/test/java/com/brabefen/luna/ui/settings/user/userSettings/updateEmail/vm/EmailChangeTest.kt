package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm

import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.VerifyEmailActivity
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.usecase.VerifyUserInfoUseCase
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Changing the account's email as its two screens drive it, against the cloud stand-in: a code is
 * sent to the new address under the step token of the change, and the code checked makes it the
 * account's email.
 */
@RunWith(RobolectricTestRunner::class)
class EmailChangeTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * The address the tests try to move the account to.
     */
    private val newEmail = "dana.new@example.com"

    @Before
    fun setUp() {
        val account = post("users", """{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""")
        LunaConfig.getConfig().accessToken = JsonParser.parseString(account).asJsonObject["accessToken"].asString
    }

    /**
     * A getter, so each use builds a new repository, and the use case gets its own as well.
     */
    private val repository get() = UserSettingRepository(BrabeFenAPIRestAdapter.getAPI())
    private val useCase get() = VerifyUserInfoUseCase(repository, RecaptchaHelper())

    /**
     * The saved state holds the current address under the same key the settings screen puts in its
     * intent.
     */
    private fun updateViewModel() =
        UpdateEmailViewModel(SavedStateHandle(mapOf(VerifyEmailActivity.USER_EMAIL to "dana@example.com")), repository, useCase, Dispatchers.IO)

    /**
     * The three keys carry the success event's fields, in the way the first screen would hand them
     * to the second.
     */
    private fun verifyViewModel(sent: UpdateEmailEventFlow.EmailValidateSuccess) = VerifyEmailViewModel(
        SavedStateHandle(mapOf("STEP_TOKEN" to sent.stepToken, "IDENTIFIER" to sent.emailValidated, "USE_RECAPTCHA" to sent.useRecaptcha)),
        Dispatchers.IO, useCase, ApplicationProvider.getApplicationContext(),
    )

    /** The new address typed and submitted: the keyboard goes, and the code is sent to it. */
    private fun sendCode(vm: UpdateEmailViewModel, email: String): List<UpdateEmailEventFlow> = runBlocking {
        vm.onInputEmail(email)
        vm.submitEmail()
        // Waits for exactly two events; if fewer arrive within 10 s, the timeout throws.
        withTimeout(10_000) { vm.eventFlow.take(2).toList() }
    }

    /**
     * Each character goes to its own box, so "482913" fills boxes 0 to 5 with "4", "8", "2", "9",
     * "1", "3".
     */
    private fun VerifyEmailViewModel.type(code: String) = code.forEachIndexed { i, c -> appendOtpElement(i, c.toString()) }

    @Test
    fun theCodeSentToTheNewEmailMakesItTheAccountsEmail() = runBlocking {
        val update = updateViewModel()
        // The saved state alone fills the screen's email field.
        assertEquals("dana@example.com", update.uiState.value.email)
        val events = sendCode(update, newEmail)
        assertEquals(UpdateEmailEventFlow.HideKeyboard, events[0])
        val sent = events[1] as UpdateEmailEventFlow.EmailValidateSuccess
        assertEquals(newEmail, sent.emailValidated)

        val verify = verifyViewModel(sent)
        verify.type("482913")
        verify.doValidate()
        // The event carries the new address, which the server then reports too.
        assertEquals(VerifyEmailEvent.EmailVerified(newEmail), withTimeout(10_000) { verify.eventFlow.first() })
        assertTrue(verify.uiState.value.OTPValid)
        assertEquals(newEmail, accountEmail())
    }

    @Test
    fun malformedEmailIsRefusedBeforeAnyCodeIsSent() {
        val update = updateViewModel()
        update.onInputEmail("dana@")
        // The button is enabled for a malformed address, so the format is only checked on submit.
        assertTrue(update.uiState.value.isEnableSubmitButton)
        // The second event is the refusal, and the loading indicator is no longer showing.
        assertEquals(UpdateEmailEventFlow.OnEmailInvalid, sendCode(update, "dana@")[1])
        assertFalse(update.uiState.value.isLoadingShow)
    }

    @Test
    fun signedOutChangeShowsTheErrorAlert() {
        // The token is cleared before the view model is built, so the submit fails.
        LunaConfig.getConfig().accessToken = null
        val update = updateViewModel()
        update.onInputEmail(newEmail)
        update.submitEmail()
        // Polls every 20 ms for up to 10 s until the error dialog state is set.
        runBlocking { withTimeout(10_000) { while (!update.uiState.value.isShowCommonError) delay(20) } }
        update.hideCommonErrorDialog()
        assertFalse(update.uiState.value.isShowCommonError)
    }

    @Test
    fun anIncompleteCodeIsRefusedAndTheEmailStays() = runBlocking {
        val sent = sendCode(updateViewModel(), newEmail)[1] as UpdateEmailEventFlow.EmailValidateSuccess
        val verify = verifyViewModel(sent)
        // Five digits fill boxes 0 to 4 and leave the last one empty.
        verify.type("48291")
        verify.doValidate()
        assertEquals(VerifyEmailEvent.ShowBannerVerifyFail, withTimeout(10_000) { verify.eventFlow.first() })
        assertFalse(verify.uiState.value.isLoading)
        assertEquals("dana@example.com", accountEmail())

        // The banner's dismissal empties the boxes for another try; a resend reports the code sent.
        verify.resetOtpElement()
        // Every box is empty again after the reset.
        assertTrue(verify.uiState.value.otpElement.all { it.isEmpty() })
        verify.resendSMS()
        // Polls until the resend dialog state is set, then checks that the resend's loading flag
        // has been turned off.
        withTimeout(10_000) { while (!verify.uiState.value.showResendMsgDialog) delay(20) }
        assertFalse(verify.uiState.value.isResendOTPLoading)
    }

    /**
     * The Email field of users/me, read with the config's token; `!!` throws if the token is null.
     */
    private fun accountEmail(): String = OkHttpClient().newCall(
        Request.Builder().url(server.baseUrl() + "users/me").header("x-access-token", LunaConfig.getConfig().accessToken!!).build()
    ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["Email"].asString }

    /**
     * Returns only the body; the status code is not checked.
     */
    private fun post(path: String, json: String): String =
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.body!!.string() }
}
