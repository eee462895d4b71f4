package com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.onboard.common.usecase.GlobalSignInWithGoogle
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.settings.usecase.GenerateThirdPartyListUseCase
import com.brabefen.luna.ui.settings.usecase.GetStepTokenSessionExchangeUseCase
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.brabefen.luna.waitUntil
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What a click on a partner account leads to, and linking one against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountListViewModelTest {

    @get:Rule
    val server = CloudApiRule()

    @Before
    fun setUp() {
        val account = OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users")
                .post("""{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""".toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { it.body!!.string() }
        // The token goes into the app-wide config, so every call the view model makes after this
        // is made as this account.
        LunaConfig.getConfig().accessToken = JsonParser.parseString(account).asJsonObject["accessToken"].asString
    }

    /**
     * A helper whose methods do nothing and which reports the app as not installed, so no real
     * WeChat flow starts; the test calls onThirdPartyAccountResponse itself instead.
     */
    private val noWeChat = object : ThirdPartyAccountAuthHelper {
        override fun addThirdPartyAccountAuthResponseListener(reqState: String?, listener: ThirdPartyAccountAuthResponseListener) {}
        override fun bindThirdPartyAccount(context: Context, reqState: String?) {}
        override fun isThirdPartyAppInstalled(context: Context) = false
        override fun registerThirdPartyAccount(context: Context) {}
        override fun removeThirdPartyAccountAuthResponseListener(reqState: String?) {}
        override fun thirdPartyAccountAuthResponseListener(reqState: String?): ThirdPartyAccountAuthResponseListener? = null
        override fun unRegisterThirdPartyAccount(context: Context) {}
    }

    /**
     * Each call builds a new view model, with both use cases sharing one API instance and its work
     * on Dispatchers.IO.
     */
    private fun viewModel(): LinkedAccountListViewModel {
        val api = BrabeFenAPIRestAdapter.getAPI()
        val users = UserRepository(api)
        return LinkedAccountListViewModel(
            ApplicationProvider.getApplicationContext<Application>(), users,
            GetStepTokenSessionExchangeUseCase(UserSettingRepository(api)), noWeChat, GlobalSignInWithGoogle(),
            GenerateThirdPartyListUseCase(users), Dispatchers.IO,
        )
    }

    /**
     * Fetches this account from the server and sets its password flag locally, and only then makes
     * it the current user; `!!` fails the test if the fetch returns null.
     */
    private fun signedInUser(hasPassword: Boolean) = User.setCurrentUser(
        runBlocking { UserRepository(BrabeFenAPIRestAdapter.getAPI()).updateAndGetUserInfo() }!!.also {
            it.setHasPassword(hasPassword)
            // The user is written to the database before setCurrentUser runs, because the also
            // block completes first.
            it.writeToDB()
        }
    )

    @Test
    fun linkingTheWeChatCodeMarksItLinked() {
        signedInUser(hasPassword = true)
        val vm = viewModel()
        // Stands in for the code that WeChat's sign-in would return.
        vm.onThirdPartyAccountResponse(LoginType.WECHAT, "wechat-code")
        // The link runs on the main dispatcher: the main looper is run until it is done.
        waitUntil(500) { vm.uiState.value.event == LinkedAccountUiEvent.LinkedSuccessBanner }
        // WeChat is first and now linked; Google comes after it and stays unlinked.
        assertEquals(
            listOf(LinkedAccountModel(LoginType.WECHAT, true), LinkedAccountModel(LoginType.GOOGLE, false)),
            vm.uiState.value.linkedAccountList,
        )
    }

    @Test
    fun theOnlyWayInWithoutAPasswordOpensTheRecommendationInsteadOfUnlinking() = runBlocking {
        signedInUser(hasPassword = false)
        val vm = viewModel()
        // Google is linked and there is no password, so Google is the account's only way to sign
        // in.
        val google = LinkedAccountModel(LoginType.GOOGLE, true)
        // The collector starts before the click and gives up after 10 s with a
        // TimeoutCancellationException.
        val navigation = async(Dispatchers.IO) { withTimeout(10_000) { vm.event.first() } }
        // Gives the collector time to subscribe; if the event flow does not replay, an event
        // emitted before collection starts would be missed.
        Thread.sleep(200)
        vm.onLinkedAccountItemClick(google)
        assertEquals(LinkedAccountEvent.NavigateToDescriptionScreen(google), navigation.await())
    }
}
