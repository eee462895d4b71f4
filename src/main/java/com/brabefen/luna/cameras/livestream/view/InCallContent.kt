/*
 * Shows the in-call doorbell view by passing the screen state, the model and the callbacks to
 * DoorbellCallView, which fills the screen inside the system bars over a gradient backdrop. The
 * microphone toggle goes through a permission check. When the permission is granted, it toggles
 * outgoing sound directly. When it is denied, it launches a request until the shared
 * permissionRequested flag is true, and after that it sets the shared settingsDialogShown flag.
 * The caller sets the first flag and reads the second.
 */
package com.brabefen.luna.cameras.livestream.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brabefen.luna.cameras.livestream.LiveStreamScreenModel
import com.brabefen.luna.cameras.livestream.LiveStreamState
import com.brabefen.luna.ui.main.doorbell.TextureViewRenderer
import com.google.accompanist.permissions.ExperimentalPermissionsApi
import com.google.accompanist.permissions.PermissionState
import com.google.accompanist.permissions.PermissionStatus

/**
 * Keeps only the references it is given and no state of its own, so InCallScreen builds a new
 * instance on every recomposition and calls Content right away.
 */
@OptIn(ExperimentalPermissionsApi::class)
internal class InCallContent(
    private val screenState: LiveStreamState,
    private val screenModel: LiveStreamScreenModel,
    private val permissionState: PermissionState,
    private val onToggleOutgoingSound: () -> Unit,
    private val permissionRequested: MutableState<Boolean>,
    private val onToggleIncomingSound: () -> Unit,
    private val onSurfaceAvailable: (TextureViewRenderer) -> Unit,
    private val onUnlockDoorPressed: () -> Unit,
    private val onUnlatchButtonPressed: () -> Unit,
    private val onHangupClicked: () -> Unit,
    private val onToggleVideoFit: () -> Unit,
    private val settingsDialogShown: MutableState<Boolean>,
) {
    @OptIn(ExperimentalPermissionsApi::class)
    @Composable
    fun Content() {
        // The two unnamed lambdas are the outgoing-sound and incoming-sound toggles, passed by
        // position, so they must stay in this order.
        DoorbellCallView(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .background(buttonBackdropGradient),
            screenState = screenState,
            screenModel = screenModel,
            remember(
                permissionState,
                onToggleOutgoingSound,
                permissionRequested,
            ) {
                {
                    // The permission status is read when the toggle is tapped, not when the lambda
                    // is remembered, so a grant made after composition is seen on the next tap.
                    onPermissionStatusChanged(
                        permissionState = permissionState,
                        onToggleOutgoingSound = onToggleOutgoingSound,
                        permissionRequested = permissionRequested,
                        showPermissionDialog = settingsDialogShown,
                    )
                }
            },
            remember(onToggleIncomingSound) {
                { onToggleIncomingSound() }
            },
            onSurfaceAvailable,
            onUnlockDoorPressed,
            onUnlatchButtonPressed,
            onHangupClicked,
            onToggleVideoFit,
        )
    }

    private companion object {
        // A denied permission is requested once; after that the settings dialog is shown instead.
        @OptIn(ExperimentalPermissionsApi::class)
        private fun onPermissionStatusChanged(
            permissionState: PermissionState,
            onToggleOutgoingSound: () -> Unit,
            permissionRequested: MutableState<Boolean>,
            showPermissionDialog: MutableState<Boolean>,
        ) {
            // Granted is matched as an object, while Denied is a class that carries
            // shouldShowRationale, which is why it is matched with is.
            when (permissionState.status) {
                PermissionStatus.Granted -> onToggleOutgoingSound()
                is PermissionStatus.Denied -> {
                    // The flag turns true only after InCallScreen gets a request result, so a
                    // Denied status before any request, including a never-asked one, brings up the
                    // system prompt.
                    if (!permissionRequested.isPermissionRequested()) {
                        permissionState.launchPermissionRequest()
                    } else {
                        // For example, after one refused prompt the status is Denied and the flag
                        // is true, so a tap opens the app-settings dialog.
                        showPermissionDialog.setSettingsDialogShown(true)
                    }
                }
            }
        }

    }
}
