package com.brabefen.luna.ui.settings.user.password

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.standin.CloudApiServer
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordEvent
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordViewModel
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingRepository
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Changing the password as the settings open it: the current one is checked, then the new one is set. */
@RunWith(RobolectricTestRunner::class)
class UpdatePasswordActivityTest {

    private val server = CloudApiServer(0)

    @Before
    fun setUp() {
        server.start()
        System.setProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY, server.baseUrl())
        val account = post("users", """{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""")
        LunaConfig.getConfig().accessToken = JsonParser.parseString(account.second).asJsonObject["accessToken"].asString
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty(BrabeFenAPIRestAdapter.API_ROOT_PROPERTY)
        LunaConfig.getConfig().accessToken = null
    }

    @Test
    fun rightCurrentPasswordLetsANewOneBeSet() {
        val activity = start()
        fields(activity).single().setText("secret1")
        click(activity, activity.getString(R.string.global_button_submit))
        waitUntil { fields(activity).size == 2 }
        val newPassword = "Blue-Harbour-Lantern-42"
        fields(activity).forEach { it.setText(newPassword) }
        click(activity, activity.getString(R.string.res_7f1511f3))

        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("com.brabefen.luna.onboard.login.LoginActivity", shadowOf(activity).nextStartedActivity.component!!.className)
        val signIn = post("session", """{"identifier":"dana@example.com","password":"$newPassword"}""")
        assertEquals(200, signIn.first)
    }

    @Test
    fun wrongCurrentPasswordStaysOnTheCheck() {
        val activity = start()
        fields(activity).single().setText("not-it")
        click(activity, activity.getString(R.string.global_button_submit))
        waitUntil { texts(activity).contains(activity.getString(R.string.verify_password_error_message)) }
        assertEquals(1, fields(activity).size)
    }

    @Test
    fun weakOrUnmatchedPasswordIsRefusedBeforeTheServer() = runBlocking {
        val vm = UpdatePasswordViewModel(SavedStateHandle(), UserSettingRepository(BrabeFenAPIRestAdapter.getAPI()), Dispatchers.Unconfined)
        vm.onConfirmPasswordChanged("Blue-Harbour-Lantern-43")
        vm.onPasswordChanged("shortpassword")
        vm.onUpdatePassword()
        assertEquals(UpdatePasswordEvent.PasswordInvalid, vm.eventFlow.first())
        vm.onPasswordChanged("Blue-Harbour-Lantern-42")
        vm.onUpdatePassword()
        assertEquals(UpdatePasswordEvent.PasswordDoNotMatch, vm.eventFlow.first())
        assertTrue(vm.uiState.value.isConfirmPasswordShowError)
    }

    private fun start(): Activity {
        val intent = UpdatePasswordActivity.navigateToVerifyPasswordScreen(ApplicationProvider.getApplicationContext())
        return Robolectric.buildActivity(UpdatePasswordActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }
    }

    private fun post(path: String, json: String): Pair<Int, String> =
        OkHttpClient().newCall(
            Request.Builder().url(server.baseUrl() + path).post(json.toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.code to it.body!!.string() }

    /** The calls run on background threads: the main looper's clock moves on while they answer. */
    private fun waitUntil(condition: () -> Boolean) {
        repeat(1500) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("Timed out")
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun fields(activity: Activity) = nodes(activity.window.decorView).filter { SemanticsActions.SetText in it.config }

    private fun texts(activity: Activity) = nodes(activity.window.decorView)
        .flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun SemanticsNode.setText(text: String) {
        config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        ShadowLooper.idleMainLooper()
    }

    private fun click(activity: Activity, text: String) {
        var node: SemanticsNode? = nodes(activity.window.decorView).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }
}
