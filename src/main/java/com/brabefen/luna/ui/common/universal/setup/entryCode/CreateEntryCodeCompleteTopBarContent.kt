package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar

/**
 * Kept in an object so the singletons holder wraps this one shared top bar lambda.
 */
internal object CreateEntryCodeCompleteTopBarContent {
    // Top bar of the entry code complete screen; all other bar settings use their defaults
    val instance: @Composable () -> Unit = {
        PelneTroTopBar(
            title = stringResource(id = R.string.completed)
        )
    }
}
