/*
 * Checks CompleteProfileViewModel's name submission against the CloudApiRule server. profile()
 * wires the model to UpdateUserNameUseCase over the REST API. submitName() enters a first and last
 * name, submits them and blocks for up to ten seconds until a state reports success or the common
 * error. Which of the two results appears depends on the global LunaConfig access token: one test
 * sets it from a sign-up response and the other clears it.
 */
package com.brabefen.luna.onboard.registration.vm

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.Luna
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.onboard.common.usecase.UpdateUserNameUseCase
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The last step of sign-up (the create-account host itself can't start here: the WeChat SDK it
 * asks whether WeChat is installed fails bytecode verification under Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
class CompleteProfileViewModelTest {

    @get:Rule
    val cloud = CloudApiRule()

    private fun profile(): CompleteProfileViewModel {
        val app = ApplicationProvider.getApplicationContext<Application>()
        return CompleteProfileViewModel(UpdateUserNameUseCase(UserSettingRepository(BrabeFenAPIRestAdapter.getAPI()), app), Dispatchers.IO)
    }

    /**
     * Returns the first state with either flag set. Each test then asserts which flag it got,
     * instead of waiting for one particular outcome.
     */
    private fun CompleteProfileViewModel.submitName(): CompleteProfileUiState {
        onFirstNameChange("Dana")
        onLastNameChange("Berg")
        submit()
        // The calls above run on the test thread. Only the wait blocks, and withTimeout fails the
        // test after ten seconds.
        return runBlocking { withTimeout(10_000) { uiState.first { it.updateUserNameSuccess || it.showCommonError } } }
    }

    @Test
    fun theNameIsSavedToTheNewAccount() {
        // Only this test raises the app's init level, to 2, before making its calls.
        Luna.getApp().initToLevel(2)
        val signUp = Request.Builder().url(cloud.baseUrl() + "users")
            .post("""{"phone":"+46701234567","password":"pw"}""".toRequestBody("application/json".toMediaType()))
        // The sign-up's x-access-token header becomes the session the save runs under; use closes
        // the response once the header is read.
        LunaConfig.getConfig().accessToken = OkHttpClient().newCall(signUp.build()).execute().use { it.header("x-access-token") }

        assertTrue(profile().submitName().updateUserNameSuccess)
    }

    @Test
    fun withoutASessionTheSaveFailsWithTheErrorAlert() {
        // With no token, the save must end with showCommonError rather than success.
        LunaConfig.getConfig().accessToken = null
        assertTrue(profile().submitName().showCommonError)
    }
}
