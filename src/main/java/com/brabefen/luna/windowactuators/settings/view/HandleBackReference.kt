package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.navigation.NavController

// Navigation click handler of the top bar, bound to the screen's handleBack
class HandleBackReference(
    private val navController: NavController,
    private val isConfirmedState: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Implementing () -> Unit lets this object be passed directly as a click lambda.
     */
    override fun invoke() = handleBack()
    fun handleBack() {
        handleBack(navController, isConfirmedState)
    }
}
