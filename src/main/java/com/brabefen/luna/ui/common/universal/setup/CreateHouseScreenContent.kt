/*
 * Builds the create-house setup screen from state the caller supplies. A Scaffold's top bar gets
 * remembered back and quit action objects, and its body is the name-entry content; after it come,
 * in order, a progress spinner, a generic error screen, the quit confirmation and the create
 * confirmation. Each overlay's visibility comes from one of the passed-in MutableState flags, so
 * showing or hiding one is a single write to that flag. The confirmation alert closes itself
 * before it asks the view model to create the house.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert

/**
 * Holds no state of its own: every flag belongs to the caller and is shared with the action
 * objects, so a write made anywhere is seen wherever that same MutableState is read.
 */
class CreateHouseScreenContent(
    private val dialogType: QuitConfirmationAlertDialog.Type?,
    private val onNavigateBack: () -> Unit,
    private val viewModel: UniversalDeviceSetupViewModel,
    private val isBackEnabled: Boolean,
    private val onQuitConfirmed: () -> Unit,
    private val isCreateEnabled: Boolean,
    private val isCancelEnabled: Boolean,
    private val houseName: MutableState<String>,
    private val confirmDialogOpen: MutableState<Boolean>,
    private val quitDialogOpen: MutableState<Boolean>,
    private val focusManager: FocusManager,
    private val focusRequester: FocusRequester,
    private val isHouseNameFocusable: Boolean,
    private val maxHouseNameLength: Int,
    private val focusedState: MutableState<Boolean>,
    private val canCreateHouse: State<Boolean>,
    private val hasNameFocus: MutableState<Boolean>,
    private val houseNameInput: MutableState<String>,
    private val onHouseNameChange: (String) -> Unit,
    private val showFocusHint: MutableState<Boolean>,
    private val progressOpen: MutableState<Boolean>,
    private val errorOpen: MutableState<Boolean>
) {
    @Composable
    fun Content() {
        Scaffold(
            topBar = {
                val handleBackAction = remember(isBackEnabled, onNavigateBack) {
                    CreateHouseScreenHandleBackAction(
                        isBackEnabled = isBackEnabled,
                        onNavigateBack = onNavigateBack,
                        houseName = houseName,
                        confirmDialogOpen = confirmDialogOpen
                    )
                }
                val quitAction = remember(dialogType, onQuitConfirmed) {
                    CreateHouseScreenQuitAction(
                        dialogType = dialogType,
                        quitDialogOpen = quitDialogOpen,
                        onQuitConfirmed = onQuitConfirmed
                    )
                }
                CreateHouseScreenBody(handleBackAction, quitAction, isCreateEnabled, isCancelEnabled)
            },
            content = CreateHouseScreenScaffoldContent(
                focusManager,
                focusRequester,
                isHouseNameFocusable,
                maxHouseNameLength,
                focusedState,
                houseName,
                canCreateHouse,
                hasNameFocus,
                houseNameInput,
                onHouseNameChange,
                viewModel,
                showFocusHint
            )
        )
        // The prompt formats the current house name into the string resource, so it shows whatever
        // houseName holds at this recomposition.
        if (isProgressOpen(progressOpen)) {
            PelneTroProgressSpinnerModal(
                prompt = stringResource(R.string.progress_add_room, getHouseName(houseName)),
            )
        }
        val errorVisible = isErrorOpen(errorOpen)
        // The OK button reuses the back-press logic: with a dialog type it opens the quit dialog
        // and leaves errorOpen as it is, and without one it only hides the error.
        val onPrimaryAction = { handleBackPress(dialogType, quitDialogOpen, errorOpen) }
        val onDismiss = { dismissError(errorOpen) }
        ErrorScreen(
            title = stringResource(R.string.title_error_generic),
            message = stringResource(R.string.error_generic_message),
            isVisible = errorVisible,
            showPrimaryButton = true,
            showSecondaryAction = false,
            showBackButton = false,
            showCloseButton = false,
            primaryAction = stringResource(R.string.btn_ok),
            onPrimaryAction = onPrimaryAction,
            onDismiss = onDismiss
        )
        // Both checks are needed: the quit flag can be true while dialogType is null, and then
        // nothing is drawn and the flag stays set.
        if (isQuitDialogOpen(quitDialogOpen)) {
            if (dialogType != null) {
                val onQuitDialogDismiss = { dismissQuitDialog(quitDialogOpen) }
                QuitConfirmationAlertDialog.Compose(dialogType, onQuitDialogDismiss, onQuitConfirmed)
            }
        }
        if (isConfirmDialogOpen(confirmDialogOpen)) {
            // Back in this alert goes straight to onNavigateBack.
            val onSecondaryAction = onNavigateBack
            val onConfirmCreate = { confirmCreateHouse(viewModel, confirmDialogOpen, houseName) }
            PelneTroAlert(
                title = stringResource(R.string.title_confirm_new_house),
                message = stringResource(R.string.body_confirm_new_house),
                primaryAction = stringResource(R.string.btn_confirm_create),
                secondaryText = stringResource(R.string.btn_back),
                onSecondaryClick = onSecondaryAction,
                onPrimaryClick = onConfirmCreate
            )
        }
    }

    private fun confirmCreateHouse(
        viewModel: UniversalDeviceSetupViewModel,
        confirmDialogOpen: MutableState<Boolean>,
        houseName: MutableState<String>
    ) {
        // The alert is closed first, so it is gone by the next recomposition whatever createHouse
        // does.
        setConfirmDialogOpen(confirmDialogOpen, false)
        viewModel.createHouse(getHouseName(houseName))
    }

    // Asks for quit confirmation when a dialog type is set, otherwise only closes the error.
    private fun handleBackPress(
        dialogType: QuitConfirmationAlertDialog.Type?,
        quitDialogOpen: MutableState<Boolean>,
        errorOpen: MutableState<Boolean>
    ) {
        if (dialogType == null) {
            setErrorOpen(errorOpen, false)
        } else {
            setQuitDialogOpen(quitDialogOpen, true)
        }
    }

    private fun dismissError(errorOpen: MutableState<Boolean>) {
        setErrorOpen(errorOpen, false)
    }

    private fun dismissQuitDialog(quitDialogOpen: MutableState<Boolean>) {
        setQuitDialogOpen(quitDialogOpen, false)
    }
}
