package com.brabefen.luna.onboard.login

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.onboard.SetupOnboardActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The sign-in host as the welcome screen's log-in button starts it: the number and password form
 * with its sign-in and forgot-password buttons (signing in itself: LoginViewModelTest).
 */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Test
    fun welcomeLogInOpensTheSignInForm() {
        val welcome = Robolectric.buildActivity(SetupOnboardActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        click(welcome.window.decorView, welcome.getString(R.string.setup_welcome_secondary_button))
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        val texts = texts(login.window.decorView)
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.common_password_hint)))
        assertTrue(texts.toString(), texts.contains(login.getString(R.string.onboarding_forgot_password)))
        assertTrue(texts.toString(), texts.count { it == login.getString(R.string.login_LoginText) } >= 2)
    }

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
