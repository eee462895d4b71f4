package com.brabefen.luna.onboard.login

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.model.captcha.RecaptchaHelper
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.network.http.BrandedUrlCreator
import com.brabefen.luna.onboard.common.usecase.GlobalSignInWithGoogle
import com.brabefen.luna.onboard.common.usecase.PrivacyMessageUseCase
import com.brabefen.luna.onboard.login.vm.LoginViewModel
import com.brabefen.luna.onboard.usecase.FetchAllCountriesUseCase
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthHelper
import com.brabefen.luna.ui.firstRun.thirdparty.ThirdPartyAccountAuthResponseListener
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import kotlinx.coroutines.Dispatchers
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.onboard.SetupOnboardActivity
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.startup.FirstTimeSetupActivity
import com.brabefen.luna.utils.phone.SupportedCountryCode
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Signing in from the welcome screen: its log-in button opens the sign-in form, which signs in against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Before
    fun setUp() {
        // This build's flavour starts the form on South Korea's dial code.
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signIn = listOf("KR"))
        val account = """{"phone":"+821012345678","firstName":"Dana","password":"secret1"}"""
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + "users").post(account.toRequestBody("application/json".toMediaType())).build()
        ).execute().close()
    }

    @Test
    fun signsInFromTheWelcomeScreen() {
        val welcome = Robolectric.buildActivity(SetupOnboardActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_secondary_button))
        val login = startLogin(shadowOf(welcome).nextStartedActivity)

        val root = login.window.decorView
        settle { vm.uiState.value.defaultCountry != null }
        type(root, 0, "01012345678")
        type(root, 1, "secret1")
        click(root, login.getString(R.string.login_LoginText))
        settle { login.isFinishing || vm.uiState.value.commonError }

        assertEquals("${vm.uiState.value} ${texts(root)}", Activity.RESULT_OK, shadowOf(login).resultCode)
        assertEquals(FirstTimeSetupActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertEquals("Dana", User.currentUser()!!.firstName)
    }

    @Test
    fun wrongPasswordStaysOnTheForm() {
        val login = startLogin(Intent(ApplicationProvider.getApplicationContext(), LoginActivity::class.java))
        val root = login.window.decorView
        settle { vm.uiState.value.defaultCountry != null }
        type(root, 0, "01012345678")
        type(root, 1, "wrong")
        click(root, login.getString(R.string.login_LoginText))
        settle { vm.uiState.value.commonError }

        assertTrue("${vm.uiState.value} ${texts(root)}", vm.uiState.value.commonError)
        assertFalse(login.isFinishing)
    }

    /**
     * Starts the sign-in host on [intent] with its view model made here: the app's WeChat helper asks
     * the WeChat SDK, whose classes fail bytecode verification under Robolectric, so this one has no
     * WeChat (the view model is put where the activity's `viewModels()` looks it up first).
     */
    private fun startLogin(intent: Intent): LoginActivity {
        val controller = Robolectric.buildActivity(LoginActivity::class.java, intent).create()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val api = BrabeFenAPIRestAdapter.getAPI()
        val settings = UserSettingRepository(api)
        vm = LoginViewModel(
            app, settings, UserRepository(api), GlobalSignInWithGoogle(), Dispatchers.IO, RecaptchaHelper(),
            PrivacyMessageUseCase(app, BrandedUrlCreator()), noWeChat, FetchAllCountriesUseCase(settings),
        )
        controller.get().viewModelStore.put("androidx.lifecycle.ViewModelProvider.DefaultKey:" + LoginViewModel::class.java.canonicalName, vm)
        return controller.start().postCreate(null).resume().visible().get()
    }

    private lateinit var vm: LoginViewModel

    private val noWeChat = object : ThirdPartyAccountAuthHelper {
        override fun addThirdPartyAccountAuthResponseListener(reqState: String?, listener: ThirdPartyAccountAuthResponseListener) {}
        override fun bindThirdPartyAccount(context: Context, reqState: String?) {}
        override fun isThirdPartyAppInstalled(context: Context) = false
        override fun registerThirdPartyAccount(context: Context) {}
        override fun removeThirdPartyAccountAuthResponseListener(reqState: String?) {}
        override fun thirdPartyAccountAuthResponseListener(reqState: String?): ThirdPartyAccountAuthResponseListener? = null
        override fun unRegisterThirdPartyAccount(context: Context) {}
    }

    /** Runs the main looper (the sign-in works on another thread) until [done] or ten seconds. */
    private fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        do {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        } while (!done() && System.currentTimeMillis() < end)
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts(root: View): List<String> =
        nodes(root).flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    /** Types [text] into the [index]th text field of the screen. */
    private fun type(root: View, index: Int, text: String) {
        nodes(root).filter { SemanticsActions.SetText in it.config }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    /** Clicks the last clickable node around a text (the button around its label, not the top bar's title). */
    private fun click(root: View, text: String) {
        val node = nodes(root).filter { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }.mapNotNull { n ->
            generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        }.last()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }
}
