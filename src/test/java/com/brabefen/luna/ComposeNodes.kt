package com.brabefen.luna

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties

/**
 * Every Compose semantics node under a view (unmerged), for screen tests that read or tap what a screen shows.
 * Robolectric draws no frames, and a Compose view measures what changed inside it (a lazy list's rows) only when
 * drawn: each root is measured and laid out first, as a frame would.
 */
internal fun nodes(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> {
        view.measureAndLayoutForTest()
        all(view.semanticsOwner.unmergedRootSemanticsNode)
    }
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

/** The texts that the Compose nodes under a view show. */
internal fun texts(view: View): List<String> =
    nodes(view).flatMap { n -> n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().map { it.text } }

/** Clicks the nearest clickable node that holds or contains the node showing [text]. */
internal fun click(view: View, text: String) {
    var node: SemanticsNode? = nodes(view).first { n ->
        n.config.getOrElseNullable(SemanticsProperties.Text) { null }.orEmpty().any { it.text == text }
    }
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
}

/** The texts that the Compose nodes of an activity's window show. */
internal fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

/** Clicks, in an activity's window, the nearest clickable node that holds or contains the node showing [text]. */
internal fun click(activity: Activity, text: String) = click(activity.window.decorView, text)
