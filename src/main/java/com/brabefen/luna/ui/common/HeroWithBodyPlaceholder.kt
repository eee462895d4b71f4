/*
 * A stateless hero-with-body slot shared through its companion instance, which can be composed
 * anywhere without adding UI.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable

class HeroWithBodyPlaceholder {

    @Composable
    fun draw() {
        // Intentionally renders nothing.
    }

    companion object {
        val instance = HeroWithBodyPlaceholder()
    }
}
