/*
 * An internal, stateless third banner slot reached through its companion instance; composing it
 * leaves the layout unchanged.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable

internal class PelneTroBannerThirdPlaceholder {

    @Composable
    fun draw() {
        // Intentionally renders nothing.
    }

    companion object {
        val instance = PelneTroBannerThirdPlaceholder()
    }
}
