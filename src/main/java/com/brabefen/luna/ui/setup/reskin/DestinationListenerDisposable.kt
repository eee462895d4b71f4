/*
 * Lets a DisposableEffect return an object that detaches a destination-changed listener from the
 * navigation controller when the effect leaves composition.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.runtime.DisposableEffectResult
import androidx.navigation.NavController
import androidx.navigation.NavHostController

class DestinationListenerDisposable(
    private val controller: NavHostController,
    private val listener: NavController.OnDestinationChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        controller.removeOnDestinationChangedListener(listener)
    }
}
