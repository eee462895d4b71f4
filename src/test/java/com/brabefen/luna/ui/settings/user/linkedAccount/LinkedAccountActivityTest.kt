package com.brabefen.luna.ui.settings.user.linkedAccount

import android.view.View
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import com.brabefen.luna.standin.CloudApiRule
import com.brabefen.luna.ui.settings.user.userSettings.UserSettingsActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Linked accounts as the account settings open them (linking and unlinking: LinkedAccountListViewModelTest). */
@RunWith(RobolectricTestRunner::class)
class LinkedAccountActivityTest {

    @get:Rule
    val server = CloudApiRule()

    @Test
    fun accountSettingsOpenTheLinkedAccounts() {
        val settings = Robolectric.buildActivity(
            UserSettingsActivity::class.java,
            UserSettingsActivity.createIntent(ApplicationProvider.getApplicationContext(), false),
        ).setup().get()
        ShadowLooper.idleMainLooper()
        click(settings.window.decorView, settings.getString(R.string.user_settings_linked_accounts))
        val linked = Robolectric.buildActivity(LinkedAccountActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        repeat(10) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) }

        val texts = texts(linked.window.decorView)
        assertTrue(texts.toString(), texts.contains(linked.getString(R.string.linked_accounts_title)))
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
