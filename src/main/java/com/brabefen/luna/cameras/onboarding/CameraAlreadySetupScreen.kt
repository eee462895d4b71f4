/*
 * Wraps the composable of the same name in the screens package in a class that holds the camera
 * name, serial number and done callback, so a navigation destination can render it.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

class CameraAlreadySetupScreen(
    private val cameraName: String,
    private val serialNumber: String,
    private val onDone: () -> Unit
) {
    @Composable
    fun Content(
        animatedVisibilityScope: AnimatedVisibilityScope,
        navBackStackEntry: NavBackStackEntry
    ) {
        // This call is fully qualified because the enclosing class has the same simple name, so an
        // unqualified name would refer to the class rather than the composable.
        com.brabefen.luna.cameras.onboarding.screens.CameraAlreadySetupScreen(cameraName, serialNumber, onDone)
    }
}
