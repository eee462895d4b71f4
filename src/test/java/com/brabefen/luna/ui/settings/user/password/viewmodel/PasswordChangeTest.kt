package com.brabefen.luna.ui.settings.user.password.viewmodel

import androidx.lifecycle.SavedStateHandle
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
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
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Changing the password as its two screens drive it, against the cloud stand-in: the current password
 * is checked for a step token, under which the new one is set.
 */
@RunWith(RobolectricTestRunner::class)
class PasswordChangeTest {

    @get:Rule
    val server = CloudApiRule()

    /**
     * This value has to pass the update view model's strength check, which "shortpassword" fails
     * below.
     */
    private val newPassword = "Blue-Harbour-Lantern-42"

    @Before
    fun setUp() {
        val account = post("users", """{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""")
        // The token is stored in the app-wide config, which signs in every later repository call.
        LunaConfig.getConfig().accessToken = JsonParser.parseString(account.second).asJsonObject["accessToken"].asString
    }

    /**
     * Each call builds a new repository on the REST adapter's API.
     */
    private fun repository() = UserSettingRepository(BrabeFenAPIRestAdapter.getAPI())

    @Test
    fun rightCurrentPasswordLetsANewOneBeSet() = runBlocking {
        val verify = VerifyPasswordViewModel(repository(), Dispatchers.IO)
        verify.passwordState.value = "secret1"
        verify.validatePassword()
        // The cast throws a ClassCastException if the first event is anything other than the
        // success event, and that fails the test.
        val success = withTimeout(10_000) { verify.eventFlow.first() } as VerifyPasswordEvent.VerifyVerifyPasswordSuccess

        // The step token reaches the update screen only through its saved state, in the way
        // navigation would pass it.
        val update = UpdatePasswordViewModel(SavedStateHandle(mapOf("stepToken" to success.stepToken)), repository(), Dispatchers.IO)
        update.onPasswordChanged(newPassword)
        update.onConfirmPasswordChanged(newPassword)
        update.onUpdatePassword()
        assertEquals(UpdatePasswordEvent.CreatePasswordSuccess, withTimeout(10_000) { update.eventFlow.first() })
        // A 200 from the session endpoint with the new password shows the server stored it.
        assertEquals(200, post("session", """{"identifier":"dana@example.com","password":"$newPassword"}""").first)
    }

    @Test
    fun wrongCurrentPasswordShowsTheBanner() = runBlocking {
        val verify = VerifyPasswordViewModel(repository(), Dispatchers.IO)
        verify.passwordState.value = "not-it"
        verify.validatePassword()
        // A wrong current password gives the banner event rather than a step token.
        assertEquals(VerifyPasswordEvent.UpdateBannerStatus(true), withTimeout(10_000) { verify.eventFlow.first() })
        assertTrue(verify.bannerState)
    }

    @Test
    fun weakOrUnmatchedPasswordIsRefusedBeforeTheServer() = runBlocking {
        // No step token is given, so the test relies on both refusals coming back as events.
        val vm = UpdatePasswordViewModel(SavedStateHandle(), repository(), Dispatchers.Unconfined)
        // The confirmation differs from newPassword only in its last digit, 43 against 42.
        vm.onConfirmPasswordChanged("Blue-Harbour-Lantern-43")
        vm.onPasswordChanged("shortpassword")
        vm.onUpdatePassword()
        // The two entries also differ here, yet the invalid event comes first, so strength is
        // reported before a mismatch.
        assertEquals(UpdatePasswordEvent.PasswordInvalid, vm.eventFlow.first())
        vm.onPasswordChanged(newPassword)
        vm.onUpdatePassword()
        // Now the password is strong but still differs from the confirmation, so only the mismatch
        // is left to report.
        assertEquals(UpdatePasswordEvent.PasswordDoNotMatch, vm.eventFlow.first())
        assertTrue(vm.uiState.value.isConfirmPasswordShowError)
    }

    /**
     * Returns the status code with the body; `!!` throws if the response has no body.
     */
    private fun post(path: String, json: String): Pair<Int, String> =
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.code to it.body!!.string() }
}
