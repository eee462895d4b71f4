/*
 * Returns a semantics lambda that sets the node's accessibility content description to the given
 * string.
 */
package com.brabefen.luna.ui.settings

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

fun SetContentDescription(description: String): SemanticsPropertyReceiver.() -> Unit {
    return { contentDescription = description }
}
