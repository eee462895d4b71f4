/*
 * Composes SetupWelcomeScreen alone with two callbacks that record a word into a list. The test
 * clicks the buttons by their string-resource labels through the semantics tree and checks the
 * order the words were recorded in. A local click helper finds the node showing the label and
 * climbs to the first ancestor that has a click action.
 */
package com.brabefen.luna.onboard.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import android.view.View
import com.brabefen.luna.R
import com.brabefen.luna.nodes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The welcome chooser: its two buttons lead to creating an account and to signing in. */
@RunWith(RobolectricTestRunner::class)
class SetupWelcomeScreenTest {

    @Test
    fun buttonsChooseCreateAccountOrSignIn() {
        val chosen = mutableListOf<String>()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SetupWelcomeScreen(onPrimaryClick = { chosen += "create" }, onSecondaryClick = { chosen += "login" })
        }
        ShadowLooper.idleMainLooper()
        val root = nodes(activity.window.decorView)

        // The buttons are clicked in the opposite order to their callbacks' list positions. The
        // expected order ["login", "create"] therefore shows each label triggers its own callback.
        click(root, activity.getString(R.string.setup_welcome_secondary_button))
        click(root, activity.getString(R.string.setup_welcome_primary_button))
        assertEquals(listOf("login", "create"), chosen)
    }

    /** Clicks the nearest clickable node that shows the text (the button around its label). */
    private fun click(nodes: List<SemanticsNode>, text: String) {
        // The match is exact and case-sensitive; first throws NoSuchElementException if no node
        // shows the text, which fails the test.
        var node: SemanticsNode? = nodes.first { n ->
            n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
        }
        // Climbs from the label's node until it reaches a node with an OnClick action, or until it
        // runs out of parents.
        while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
        // !! throws if no ancestor was clickable or the action is null.
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
    }
}
