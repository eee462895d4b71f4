package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountUiState
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.theme.Icons

/**
 * Top bar for the main SetupCreateAccountUI body.
 *
 * Shows a center aligned top bar when [showBackArrow] is set, otherwise a medium top bar.
 * The navigation click is ignored while a processing state is present.
 */
internal class SetupCreateAccountTopBarContent(
    private val showBackArrow: Boolean,
    private val uiState: SetupCreateAccountUiState,
    private val onBackClick: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TopBarContent()
    }

    @Composable
    fun TopBarContent() {
        // Both branches use the same title and icon; only the bar style depends on showBackArrow.
        if (showBackArrow) {
            PelneTroCenterAlignedTopBar(
                title = stringResource(id = R.string.alt_back_button),
                navigationIconRes = Icons.ARROW_LEFT.resId
            ) {
                // Back is ignored for any non-null processingState, not just LOADING. The body
                // fields, by contrast, disable only on LOADING.
                if (uiState.processingState == null) onBackClick.invoke()
            }
        } else {
            PelneTroMediumTopBar(
                title = stringResource(id = R.string.alt_back_button),
                navigationIconRes = Icons.ARROW_LEFT.resId
            ) {
                // This follows the same rule as the centered bar, so back behaves identically in
                // both styles.
                if (uiState.processingState == null) onBackClick.invoke()
            }
        }
    }
}
