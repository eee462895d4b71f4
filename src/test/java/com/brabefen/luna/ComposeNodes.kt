package com.brabefen.luna

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode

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
