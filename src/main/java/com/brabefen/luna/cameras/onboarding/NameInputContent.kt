/*
 * Handles the camera naming step of setup. It shows a name entry screen whose title joins the two
 * constructor strings. When the user continues, the entered name is stored in the view model and
 * the flow moves on to wifi_setup_intro. The trailing action only sets the shared quitDialogShown
 * state to true, and whoever holds that state reacts to it. Back pops the navigation stack.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.pelnetro.design.composables.CursorSelection

/**
 * Setup Flow Destination - Name Input
 */

// ── Content models ───────────────────────────────────────────────────────────

class NameInputContent(
    private val firstPart: String,
    private val secondPart: String,
    private val navController: NavHostController,
    private val viewModel: CameraOnboardViewModel,
    private val quitDialogShown: MutableState<Boolean>
) {
    /**
     * This only ever sets the flag to true. Nothing here resets it, so clearing it is left to the
     * holder of the MutableState.
     */
    private fun setDialogShown(quitDialogShown: MutableState<Boolean>) {
        quitDialogShown.value = true
    }

    /**
     * The name is stored before navigating, and both steps run in the same click handler. The
     * wifi_setup_intro destination is entered only after setCameraName has been called.
     */
    private fun onNameEntered(
        viewModel: CameraOnboardViewModel,
        navController: NavHostController,
        deviceName: String
    ) {
        viewModel.setCameraName(deviceName)
        navController.navigate("wifi_setup_intro")
    }

    @Composable
    fun AnimatedVisibilityScope.Content(backStackEntry: NavBackStackEntry) {
        // For example, firstPart "Name" and secondPart "camera" give "Name camera". An empty
        // secondPart leaves a trailing space.
        val title = "$firstPart $secondPart"
        val backHandler: () -> Unit = { navController.popBackStack() }
        val nameDeviceSubtitle = stringResource(R.string.subtitle_name_device)
        val subtitle = stringResource(R.string.subtitle_enter_camera_name_desc)
        val defaultName = stringResource(id = R.string.default_camera_name)
        val textFieldFocus = CursorSelection.SELECT_ALL

        val onDismiss: () -> Unit = {
            setDialogShown(quitDialogShown)
        }

        // The string passed in comes from NameInputScreen's primary button, not from defaultName.
        val onContinue: (String) -> Unit = { deviceName ->
            onNameEntered(viewModel, navController, deviceName)
        }

        // requestFocus is true and the cursor selection is SELECT_ALL.
        NameInputScreen(
            title = title,
            onBackPressed = backHandler,
            onTrailingClick = onDismiss,
            subTitle = nameDeviceSubtitle,
            onPrimaryButtonClicked = onContinue,
            defaultName = defaultName,
            requestFocus = true,
            cursorSelection = textFieldFocus,
        )
    }
}
