/*
 * Shows a top bar with a left-arrow navigation icon; tapping the icon runs the back callback given
 * at construction.
 */
package com.brabefen.luna.windowactuators.group.view

import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

import androidx.compose.runtime.Composable

class NavigationIconContent(private val onBack: () -> Unit) {
    @Composable
    fun TopBarContent() {
        PelneTroTopBar(navIcon = Icons.ARROW_LEFT.resId, onNavClick = { invokeCallback(onBack) })
    }

    private fun invokeCallback(function: () -> Unit) {
        function()
    }
}
