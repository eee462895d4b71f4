package com.brabefen.luna.ui.settings.user.linkedAccount

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.User
import com.brabefen.luna.network.http.BrabeFenAPIRestAdapter
import com.brabefen.luna.repository.UserRepository
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.system.LunaConfig
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linked accounts as the account settings open them: a linked Google account is unlinked after its confirmation. */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountActivityTest {

    @get:Rule
    val server = CloudApiRule()

    private lateinit var token: String

    @Before
    fun setUp() {
        val account = call("POST", "users", """{"email":"dana@example.com","firstName":"Dana","password":"secret1"}""")
        token = JsonParser.parseString(account).asJsonObject["accessToken"].asString
        LunaConfig.getConfig().accessToken = token
        val step = JsonParser.parseString(call("POST", "session/exchange", "{}")).asJsonObject["stepToken"].asString
        call("PUT", "users/linkedaccounts/google", """{"code":"google-code"}""", step)
        runBlocking { UserRepository(BrabeFenAPIRestAdapter.getAPI()).updateAndGetUserInfo() }!!.let {
            it.writeToDB()
            User.setCurrentUser(it)
        }
    }

    @Test
    fun unlinksGoogleFromTheAccountSettings() {
        val settings = Robolectric.buildActivity(
            UserSettingsActivity::class.java,
            UserSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), false),
        ).setup().get()
        ShadowLooper.idleMainLooper()
        click(settings.window.decorView, settings.getString(R.string.user_settings_linked_accounts))
        val linked = Robolectric.buildActivity(LinkedAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val root = linked.window.decorView
        settle { texts(root).contains(linked.getString(R.string.linked_account_linked)) }

        click(root, linked.getString(R.string.third_party_name_google))
        settle { ShadowDialog.getLatestDialog() != null }
        click(ShadowDialog.getLatestDialog().window!!.decorView, linked.getString(R.string.pelnetro_delink))
        settle { !texts(root).contains(linked.getString(R.string.linked_account_linked)) }

        assertEquals("[]", call("GET", "users/linkedaccounts/mine", null))
        assertTrue(texts(root).contains(linked.getString(R.string.pelnetro_delink_successful_notice_bar)))
    }

    private fun call(method: String, path: String, json: String?, stepToken: String? = null): String {
        val request = Request.Builder().url(server.baseUrl() + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
        if (::token.isInitialized) request.header("x-access-token", token)
        stepToken?.let { request.header("x-step-token", it) }
        return OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    }

    /** Runs the main looper (the cloud calls work on another thread) until [done] or ten seconds. */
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

    /** Clicks the first clickable node around a text. */
    private fun click(root: View, text: String) {
        val node = nodes(root).filter { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }.firstNotNullOf { n ->
            generateSequence(n) { it.parent }.firstOrNull { SemanticsActions.OnClick in it.config }
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }
}
