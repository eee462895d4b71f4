/*
 * Shows the landing step of the keypad install instructions inside a navigation destination and
 * passes every screen callback on to the owning activity. One remembered boolean controls the quit
 * confirmation dialog. Asking to quit sets it to true and cancelling sets it back to false.
 * Confirming the quit is left to the activity's onQuit.
 */
package com.brabefen.luna.keypads.installInstructions

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry

import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.keypads.installInstructions.views.UniversalInstallInstructionsScreen

internal class LandingPageContent(private val activity: PandoraInstallInstructionsActivity) {

    @Composable
    fun composeLandingPage(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedVisibilityScope,
        @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry,
    ) {
        // remember keeps this flag across recompositions, so the dialog stays open once it is
        // shown; a plain mutableStateOf would be reset to false on every recomposition.
        val shouldShowQuitDialog = remember { mutableStateOf(false) }

        UniversalInstallInstructionsScreen(
            shouldShowInstructions = activity.shouldShowInstructions(),
            onOpenInstallationGuide = activity::viewInstructions,
            onGoToNextStep = activity::goToNextStep,
            onStartUsingDevice = activity::goToNextStep,
            onQuitSetup = { shouldShowQuitDialog.showQuitDialog() },
            onSetupClosed = activity::finish,
        )

        // Reading the state's value during composition subscribes this composable, so each write
        // from showQuitDialog or dismissQuitDialog recomposes it and adds or removes the dialog.
        if (shouldShowQuitDialog.isDialogShown()) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceSetup,
                onCancel = { shouldShowQuitDialog.dismissQuitDialog() },
                onQuit = activity::onQuit,
            )
        }
    }

    private fun MutableState<Boolean>.showQuitDialog() {
        setDialogVisible(true)
    }

    private fun MutableState<Boolean>.dismissQuitDialog() {
        setDialogVisible(false)
    }

    /**
     * Both showQuitDialog and dismissQuitDialog go through this one setter, so the dialog's
     * visibility is written in only one place.
     */
    private fun MutableState<Boolean>.setDialogVisible(isVisible: Boolean) {
        value = isVisible
    }

    private fun MutableState<Boolean>.isDialogShown() = value
}
