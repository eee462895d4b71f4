/*
 * An internal, stateless second banner slot reached through its companion instance; composing it
 * leaves the layout unchanged.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable

internal class PelneTroBannerSecondPlaceholder {

    @Composable
    fun draw() {
        // Intentionally renders nothing.
    }

    companion object {
        val instance = PelneTroBannerSecondPlaceholder()
    }
}
