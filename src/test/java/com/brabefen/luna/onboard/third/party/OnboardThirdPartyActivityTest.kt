package com.brabefen.luna.onboard.third.party

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.model.country.CountryCodeResponse
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.utils.phone.SupportedCountryCode
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A third-party sign-in that needs the account's security details: the phone number's code is sent and verified next. */
@RunWith(RobolectricTestRunner::class)
class OnboardThirdPartyActivityTest {

    @get:Rule
    val cloud = CloudApiRule()

    @Test
    fun theSecurityDetailsSendTheCodeAndOpenItsVerification() {
        SupportedCountryCode.countryCodeResponse = CountryCodeResponse(signUp = listOf("SE"))
        // The step a third-party sign-in answers when the account has no phone number yet.
        val step = OkHttpClient().newCall(
            Request.Builder().url(cloud.baseUrl() + "users/signup")
                .post("""{"identifierType":"email","identifier":"ana@example.com"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject["stepToken"].asString }
        val app = ApplicationProvider.getApplicationContext<Application>()
        val activity = Robolectric.buildActivity(
            OnboardThirdPartyActivity::class.java, OnboardThirdPartyActivity.createIntent(app, "google", "google-token", step)
        ).setup().get()
        val root = activity.window.decorView
        val title = activity.getString(R.string.enter_contact_method)
        waitFor { texts(root).contains("+46") }

        val phone = nodes(root).first { SemanticsActions.SetText in it.config }
        phone.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("701234567"))
        nodes(root).first { SemanticsProperties.ToggleableState in it.config && SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
        click(root, activity.getString(R.string.create_account))

        waitFor { title !in texts(root) }
    }

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    private fun nodes(view: View): List<SemanticsNode> = when (view) {
        is ViewRootForTest -> all(view.semanticsOwner.unmergedRootSemanticsNode)
        is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts(root: View): List<String> =
        nodes(root).flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

    private fun click(root: View, text: String) {
        var node: SemanticsNode? = nodes(root).first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }
}
