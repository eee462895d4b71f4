/*
 * A stateless error-screen slot shared through its companion instance, which callers can compose
 * without adding any layout.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable

class ErrorScreenPlaceholder {

    @Composable
    fun draw() {
        // Intentionally renders nothing.
    }

    companion object {
        val instance = ErrorScreenPlaceholder()
    }
}
