/*
 * Draws a settings-style top bar whose back action pops the current destination off the navigation
 * back stack.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

class NamedGroupBackStackContent(private val controller: NavController) {

    @Composable
    fun renderTopBar() {
        SettingTopBar {
            popBackStack(controller)
        }
    }

    private fun popBackStack(controller: NavController) {
        controller.popBackStack()
    }

}
