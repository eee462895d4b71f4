/*
 * Fills the given ComposeView with the empty-keychain screen inside the app's theme, passing the
 * keychain view model and both click callbacks straight through.
 */
package com.brabefen.luna.ui.main.keychain

import androidx.compose.ui.platform.ComposeView
import com.pelnetro.design.theme.MainTheme

/** Puts the empty-keychain screen in the house list's compose view. */
class EmptyDevicesComposeViewUseCase {
    operator fun invoke(
        composeView: ComposeView,
        viewModel: KeychainViewModel,
        onPrimaryClick: () -> Unit,
        onMenuClick: () -> Unit,
    ) {
        // Calling this again replaces whatever content the view showed before.
        composeView.setContent {
            MainTheme {
                EmptyDevicesScreen(viewModel, onPrimaryClick, onMenuClick)
            }
        }
    }
}
