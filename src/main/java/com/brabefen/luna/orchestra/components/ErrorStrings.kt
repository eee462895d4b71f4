/*
 * Holds the resolved text for an error screen, with a composable factory that turns string
 * resource ids into that text.
 */
package com.brabefen.luna.orchestra.components

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/**
 * A data class containing strings for Error screens.
 */
data class ErrorStrings(
    val title: String,
    val message: String,
    val primaryButton: String,
    val secondaryButton: String? = null
) {
    /**
     * Creates an [ErrorStrings] with string sources coming from resources.
     */
    companion object {
        @Composable
        fun fromId(
            @StringRes title: Int,
            @StringRes message: Int,
            @StringRes primaryButton: Int,
            @StringRes secondaryButton: Int? = null
        ): ErrorStrings {
            // Each id is resolved with stringResource during composition, so fromId must run
            // inside a composable; a null secondaryButton id stays null rather than being looked
            // up.
            return ErrorStrings(
                stringResource(id = title),
                stringResource(id = message),
                stringResource(id = primaryButton),
                secondaryButton?.let { stringResource(id = it) }
            )
        }
    }
}
