package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable

/**
 * A class that represents the top bar navigation content for the settings screen.
 *
 * This class is responsible for rendering the top navigation bar with a back action.
 * It utilizes a composable function to display the settings top bar with a back callback.
 *
 * @property onBack The callback to be invoked when the back navigation action is triggered.
 */
class TopBarNavigationContent(private val onBack: () -> Unit) {
    /**
     * Renders the top bar with the provided back action callback.
     * This method is annotated with `@Composable`, indicating that it is a composable function
     * meant to be used within the Jetpack Compose framework. It displays the settings top bar
     * with the specified back action.
     */
    @Composable
    fun TopBarContent() {
        // The trailing lambda is the back handler given to settingTopBar. It only forwards to
        // onBack and adds no behaviour of its own.
        settingTopBar {
            onBack()  // Invokes the back action callback
        }
    }
}
