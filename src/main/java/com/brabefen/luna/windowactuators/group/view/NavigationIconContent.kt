package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable

class NavigationIconContent(private val onBack: () -> Unit) {
    @Composable
    fun TopBarContent() {
        // Calls the back callback on every tap of the navigation icon.
        NavigationIcon { invokeCallback(onBack) }
    }

    private fun invokeCallback(function: () -> Unit) {
        function()
    }
}
