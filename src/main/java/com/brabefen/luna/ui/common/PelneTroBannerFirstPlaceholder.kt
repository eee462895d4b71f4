/*
 * An internal, stateless first banner slot shared through its companion instance; composing it
 * adds no layout nodes.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable

internal class PelneTroBannerFirstPlaceholder {

    @Composable
    fun draw() {
        // Intentionally renders nothing.
    }

    companion object {
        val instance = PelneTroBannerFirstPlaceholder()
    }
}
