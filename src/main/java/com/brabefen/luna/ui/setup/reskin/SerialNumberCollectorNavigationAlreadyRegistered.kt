/*
 * Renders the already-registered destination: invoking the instance builds content from the
 * back-stack entry and event callback and shows it inside MainTheme.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.pelnetro.design.theme.MainTheme

internal class SerialNumberCollectorNavigationAlreadyRegistered(
    private val onEvent: (SerialNumberCollectorNavigation.ManualEntryScreenEvent) -> Unit
) {

    @Composable
    operator fun invoke(
        animatedVisibilityScope: androidx.compose.animation.AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        MainTheme {
            // The content object is built and invoked in one expression, so each recomposition
            // reads the entry's current arguments.
            SerialNumberCollectorNavigationAlreadyRegisteredContent(entry, onEvent)()
        }
    }

}
