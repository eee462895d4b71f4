/*
 * Hosts snackbars for the given state. Messages shown through that SnackbarHostState appear
 * wherever the caller places this draw call in its layout.
 */
package com.brabefen.luna.ui.common

import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable

internal class PelneTroBannerSnackbar {

    @Composable
    fun draw(snackbarHostState: SnackbarHostState) {
        SnackbarHost(hostState = snackbarHostState)
    }

    companion object {
        val instance = PelneTroBannerSnackbar()
    }
}
