/*
 * Shows the camera rename screen by wiring the shared EditDeviceNameScreen to
 * CameraSettingsViewModel. The composable renders nothing until cameraViewState holds a Success
 * with a camera, then seeds the name editor with that camera's current name. Typing and clearing
 * go to editNameVerifyCandidate, submitting clears the saved flag, drops focus and calls
 * editNameSave, and the view model's isSavedSuccessfully picks the banner. Back presses and the
 * top bar's right action share onSaveOrExit, which either raises the local displayResultDialog
 * flag or leaves the screen.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.cameras.settings.viewmodel.CameraSettingsViewModel
import com.brabefen.luna.ui.common.universal.setting.BannerState
import com.brabefen.luna.ui.common.universal.setting.EditDeviceNameScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal

@Composable
internal fun CameraSubEditDeviceName(
    viewModel: CameraSettingsViewModel,
    numberOfMusicDotBulbs: Int,
    onTopAppBarClickLeft: () -> Unit
) {
    val cameraViewState = viewModel.cameraViewState.collectAsState()
    val cameraResult = readCameraResult(cameraViewState)
    val currentCamera = (cameraResult as? ViewModelResult.Success)?.value?.camera
    // Returning here skips every later call, so no editor, back handler or spinner appears while
    // the camera result is loading, failed or has no camera.
    val cameraModel = currentCamera ?: return

    val editNameSettingViewState = viewModel.editNameSettingViewState.collectAsState()
    // Keyed on Unit, this seeds the editor once per entry into composition; a later change to the
    // camera name does not reseed it.
    LaunchedEffect(Unit) {
        viewModel.editNameSetInitial(cameraModel.name)
    }
    val displayResultDialog = remember { mutableStateOf(false) }
    val state = readNameSettingState(editNameSettingViewState)

    // isSavedSuccessfully is a nullable Boolean, and null (no save outcome yet) maps to NO_BANNER
    // through the else branch.
    val bannerState = when (state.isSavedSuccessfully) {
        true -> BannerState.BANNER_SUCCESS
        false -> BannerState.BANNER_FAILURE
        else -> BannerState.NO_BANNER
    }

    val focusManager = LocalFocusManager.current
    val interactionSource = remember {
        MutableInteractionSource()
    }

    // Intercepts system back so that pending edits open the dialog instead of leaving at once.
    BackHandler {
        onBackPressed(onTopAppBarClickLeft, editNameSettingViewState, displayResultDialog)
    }

    // The right action runs the same check as back, so with an enabled save button it shows the
    // dialog rather than calling editNameSave; saving itself starts from onSubmit.
    EditDeviceNameScreen(
        onTopAppBarClickRight = {
            onSaveClick(onTopAppBarClickLeft, editNameSettingViewState, displayResultDialog)
        },
        interactionSource = interactionSource,
        deviceName = readNameSettingState(editNameSettingViewState).newName,
        hintText = readNameSettingState(editNameSettingViewState).hintResId
            ?.let { stringResource(it) } ?: "",
        onValueChange = {
            onNameChanged(viewModel, it)
        },
        onCleared = {
            onClearName(viewModel)
        },
        hasError = readNameSettingState(editNameSettingViewState).hasError,
        onSubmit = {
            onSaveName(viewModel, focusManager)
        },
        isSaveButtonEnabled = readNameSettingState(editNameSettingViewState).isSaveButtonEnabled,
        isDialogVisible = isDialogVisible(displayResultDialog),
        bannerState = bannerState,
        onTopAppBarClickLeft = onTopAppBarClickLeft,
        onBannerDismissed = {
            dismissBanner(displayResultDialog)
        },
        numberOfMusicDotBulbs = numberOfMusicDotBulbs,
        maxLength = 40,
        onChanged = {
            onChangeSavedCleared(viewModel, it)
        },
        cursorSelection = CursorSelection.SELECT_ALL
    )

    // The modal spinner overlays the screen for as long as the view model reports a save in
    // progress.
    if (readNameSettingState(editNameSettingViewState).isInProgress) {
        PelneTroProgressSpinnerModal(stringResource(2132086760))
    }
}

private fun readCameraResult(cameraResult: State<ViewModelResult<CameraSettingsViewModel.CameraViewState>>) =
    cameraResult.value

/**
 * The banner and the dialog read the same flag, so dismissing the banner also hides the dialog.
 */
private fun dismissBanner(displayResultDialog: MutableState<Boolean>) {
    displayResultDialog.value = false
}

private fun isDialogVisible(displayResultDialog: MutableState<Boolean>) =
    displayResultDialog.value

private fun onNameChanged(viewModel: CameraSettingsViewModel, newName: String) {
    viewModel.editNameVerifyCandidate(newName)
}

private fun onClearName(viewModel: CameraSettingsViewModel) {
    // Clearing is validated like any typed name, so the view model's rules for an empty string
    // decide hasError and the save button.
    viewModel.editNameVerifyCandidate("")
}

private fun onSaveName(
    viewModel: CameraSettingsViewModel,
    focusManager: FocusManager
) {
    // The saved flag is reset and focus is dropped before editNameSave is called, and in that
    // order.
    viewModel.clearChangeSaved()
    focusManager.clearFocus()
    viewModel.editNameSave()
}

/**
 * The Boolean argument is ignored; every change callback clears the saved flag.
 */
private fun onChangeSavedCleared(viewModel: CameraSettingsViewModel, it: Boolean) {
    viewModel.clearChangeSaved()
}

private fun readNameSettingState(
    editNameSettingViewState: State<CameraSettingsViewModel.ViewState.ChangeNameSettingViewState>
) = editNameSettingViewState.value

private fun onBackPressed(
    onBackClick: () -> Unit,
    viewState: State<CameraSettingsViewModel.ViewState.ChangeNameSettingViewState>,
    displayResultDialog: MutableState<Boolean>
) {
    onSaveOrExit(onBackClick, viewState, displayResultDialog)
}

private fun onSaveClick(
    onBackClick: () -> Unit,
    viewState: State<CameraSettingsViewModel.ViewState.ChangeNameSettingViewState>,
    displayResultDialog: MutableState<Boolean>
) {
    onSaveOrExit(onBackClick, viewState, displayResultDialog)
}

private fun onSaveOrExit(
    onBackClick: () -> Unit,
    viewState: State<CameraSettingsViewModel.ViewState.ChangeNameSettingViewState>,
    displayResultDialog: MutableState<Boolean>
) {
    // For example, after the name is edited so that isSaveButtonEnabled is true, back sets the
    // dialog flag; with the button disabled, onBackClick leaves the screen immediately.
    when (readNameSettingState(viewState).isSaveButtonEnabled) {
        true -> changeDialogVisibility(displayResultDialog)
        false -> onBackClick()
    }
}

private fun changeDialogVisibility(displayResultDialog: MutableState<Boolean>) {
    displayResultDialog.value = true
}
