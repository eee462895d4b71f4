/*
 * Drives LoginViewModel against the CloudApiRule server over the network. setUp registers one
 * phone account on that server, clears the stored access token and sets the shared sign-in country
 * list. viewModel() then builds a fresh model from repositories over BrabeFenAPIRestAdapter's API,
 * and each test waits up to ten seconds on the model's flows for a success event or a common-error
 * state. The final checks read the global LunaConfig token and User.currentUser, so each result
 * depends on setUp having cleared the token before the test runs.
 */
package com.brabefen.luna.onboard.login.vm

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.User
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.onboard.common.usecase.GlobalSignInWithGoogle
import com.brabefen.luna.onboard.common.usecase.PrivacyMessageUseCase
import com.brabefen.luna.onboard.dto.LoginResponse
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.utils.phone.SupportedCountryCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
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

/** Signing in with a phone number and password against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {

    /**
     * JUnit gives each test its own server from this rule. The account posted to its baseUrl must
     * be the one the view model's API finds, so both talk to this server.
     */
    @get:Rule
    val server = CloudApiRule()

    @Before
    fun setUp() {
        // Sets the shared country list before any view model is built. It is assigned through the
        // class name, so it stays set for later tests in the same process.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signIn = listOf("SE"))
        // The phone is stored in full international form. The tests sign in with +46 and the
        // national number and expect that to match this account.
        val account = """{"phone":"+46701234567","firstName":"Dana","password":"secret1"}"""
        // The response is closed unread. The call is made synchronously, so the account exists
        // before any test starts signing in.
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users").post(account.toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
        // Cleared so that each test's token check sees only what its own sign-in wrote, not a
        // token left by an earlier test.
        LunaConfig.getConfig().accessToken = null
    }

    /** WeChat is not installed here (its SDK's classes fail bytecode verification under Robolectric). */
    private val noWeChat = object : ThirdPartyAccountAuthHelper {
        // Every member here is a no-op or returns false or null, so any listener the model
        // registers is never called back.
        override fun addThirdPartyAccountAuthResponseListener(reqState: String?, listener: ThirdPartyAccountAuthResponseListener) {}
        override fun bindThirdPartyAccount(context: Context, reqState: String?) {}
        override fun isThirdPartyAppInstalled(context: Context) = false
        override fun registerThirdPartyAccount(context: Context) {}
        override fun removeThirdPartyAccountAuthResponseListener(reqState: String?) {}
        override fun thirdPartyAccountAuthResponseListener(reqState: String?): ThirdPartyAccountAuthResponseListener? = null
        override fun unRegisterThirdPartyAccount(context: Context) {}
    }

    /**
     * The same UserSettingRepository goes to the model and to FetchAllCountriesUseCase.
     * Dispatchers.IO is passed as the dispatcher the model runs its work on.
     */
    private fun viewModel(): LoginViewModel {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val api = BrabeFenAPIRestAdapter.getAPI()
        val settings = UserSettingRepository(api)
        return LoginViewModel(
            app, settings, UserRepository(api), GlobalSignInWithGoogle(), Dispatchers.IO, RecaptchaHelper(),
            PrivacyMessageUseCase(app, BrandedUrlCreator()), noWeChat, FetchAllCountriesUseCase(settings),
        )
    }

    @Test
    fun rightPasswordSignsTheUserIn() = runBlocking {
        val vm = viewModel()
        vm.loginWithPhone("+46", "0701234567", "secret1")
        // Collects eventFlow until the success event arrives; first then cancels the collection.
        // If ten seconds pass, withTimeout throws and the test fails.
        withTimeout(10_000) { vm.eventFlow.first { it == LoginScreenUIState.ViewState.LoginSuccess } }
        // The name can only come from the account posted in setUp, so this shows the signed-in
        // user was loaded from the server.
        assertEquals("Dana", User.currentUser()!!.firstName)
        // A successful sign-in must leave a non-empty token in the global config.
        assertTrue(!LunaConfig.getConfig().accessToken.isNullOrEmpty())
    }

    @Test
    fun wrongPasswordShowsTheCommonError() = runBlocking {
        val vm = viewModel()
        vm.loginWithPhone("+46", "701234567", "wrong")
        // Keeps a collector on eventFlow open in its own coroutine while the main coroutine waits
        // on uiState. It is cancelled once the error state is seen.
        val events = launch(Dispatchers.IO) { vm.eventFlow.collect {} }
        // Waits, at most ten seconds, for the first state whose commonError flag is set.
        withTimeout(10_000) { vm.uiState.first { it.commonError } }
        events.cancel()
        // A refused password must leave no token stored.
        assertTrue(LunaConfig.getConfig().accessToken.isNullOrEmpty())
    }

    @Test
    fun aSignInWhoseUserCannotBeReadShowsTheCommonError() = runBlocking {
        val vm = viewModel()
        val events = launch(Dispatchers.IO) { vm.eventFlow.collect {} }
        // Calls the response handler directly with a token the server has no user for. It runs in
        // its own coroutine so the wait below can watch uiState at the same time.
        launch(Dispatchers.IO) { vm.handleLoginResponse(LoginResponse(accessToken = "unknown-session")) }
        withTimeout(10_000) { vm.uiState.first { it.commonError } }
        events.cancel()
        // The token carried in the response must not remain stored once reading the user fails.
        assertTrue(LunaConfig.getConfig().accessToken.isNullOrEmpty())
    }
}
