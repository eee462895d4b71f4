/*
 * Wraps a settings screen in a Scaffold. onBack goes to the top bar, and the body is padded by the
 * scaffold's inner padding. The body's action pushes "DISCONNECT_KEYPAD" onto the shared
 * controller.
 */
package com.brabefen.luna.ui.settings.keypad

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

class ScreenScaffoldContent(
    private val onBack: () -> Unit,
    private val title: String,
    private val navController: NavController
) {

    @Composable
    fun renderScaffold() {
        Scaffold(
            topBar = {
                showSettingTopBar(onBack)
            },
        ) { padding ->
            showContent(
                modifier = Modifier.padding(padding),
                title = title
            ) {
                navigateToDisconnect(navController)
            }
        }
    }

    private fun navigateToDisconnect(navController: NavController){
        // This route must match the one registered in NavHostContent's graph, or navigation cannot
        // resolve it.
        navController.navigate("DISCONNECT_KEYPAD")
    }
}
