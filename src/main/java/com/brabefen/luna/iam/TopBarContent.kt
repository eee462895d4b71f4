/*
 * Shows the community top bar with a back arrow; tapping the arrow sets dismissed to true and then
 * calls onBack.
 */
package com.brabefen.luna.iam

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.widgets.TopBar
import com.pelnetro.design.theme.Icons

internal class TopBarContent(
    private val onBack: () -> Unit,
    private val dismissed: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // Remembering the lambda keyed on onBack keeps the click handler the same across
        // recompositions.
        TopBar(stringResource(R.string.community), hamburgerIconRes = Icons.ARROW_LEFT.resId, onHamburgerIconClick = remember(onBack) { { markAndInvoke(dismissed, onBack) } })
    }

    private companion object {
        private fun markAndInvoke(
            state: MutableState<Boolean>,
            callback: () -> Unit,
        ) {
            // The flag is set first, so it already reads true when the callback runs.
            state.value = true
            callback()
        }
    }
}
