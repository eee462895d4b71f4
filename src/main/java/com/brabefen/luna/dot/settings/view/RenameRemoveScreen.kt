/*
 * Shows a screen for renaming or removing one dot. The stateful wrapper collects the view model's
 * rename/remove state and turns the stateless screen's save and remove callbacks into view model
 * calls for the given dot id. The stateless part keeps the shown name and the dialog flag in local
 * state and draws the name input. On each recomposition it then reacts to the current view state:
 * a spinner while work runs, an error screen with retry on failure, and a reset of the view model
 * state after success.
 */
package com.brabefen.luna.dot.settings.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.universal.setup.NameInputScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert

@Composable
fun RenameRemoveScreen(
    viewModel: DotSettingsViewModel,
    initialDotName: String,
    dotId: String,
    onNavigateBack: () -> Unit,
    onRemoved: () -> Unit
) {
    // collectAsState recomposes this screen each time the view model emits a new state, which
    // drives the when block further down.
    val viewState by viewModel.renameRemoveScreenViewState.collectAsState()
    RenameRemoveScreenStateless(
        viewState = viewState,
        initialDotName = initialDotName,
        onNavigateBack = onNavigateBack,
        onSave = { newName ->
            viewModel.updateDotInfo(dotId, newName)
        },
        onRemove = {
            viewModel.deleteDot(dotId)
        },
        onRemoved = onRemoved,
        onResetScreenState = {
            viewModel.initialiseRenameRemoveScreenViewState()
        }
    )
}

@Composable
fun RenameRemoveScreenStateless(
    viewState: DotSettingsViewModel.RenameRemoveScreenViewState,
    initialDotName: String,
    onNavigateBack: () -> Unit,
    onSave: (String) -> Unit,
    onRemove: () -> Unit,
    onRemoved: () -> Unit,
    onResetScreenState: () -> Unit
) {
    // remember has no key, so a new initialDotName after the first composition is ignored; only
    // RenamingSuccess changes this value later.
    var dotName by remember { mutableStateOf(initialDotName) }
    var isDialogVisible by remember { mutableStateOf(false) }

    // The current dot name is the only entry passed as existing names.
    NameInputScreen(
        title = stringResource(id = R.string.dot_settings_rename_dot),
        existingNames = listOf(dotName),
        secondaryButtonText = stringResource(R.string.remove_dot),
        onPrimaryButtonClicked = { newName ->
            onSave(newName)
        },
        // Removing asks for confirmation first
        onSecondaryButtonClicked = {
            isDialogVisible = true
        },
        subTitle = "",
        onBackPressed = onNavigateBack,
        showBackArrow = true
    )

    // The alert's confirm button carries the "no" text and only hides the dialog. The dismiss
    // button carries the "yes" text, hides the dialog and then calls onRemove, so removal runs
    // only through that button.
    if (isDialogVisible) {
        PelneTroAlert(
            title = stringResource(id = R.string.dot_remove_delete_dot),
            text = stringResource(id = R.string.dot_remove_delete_dot_desc),
            confirmButtonText = stringResource(R.string.generic_no),
            dismissButtonText = stringResource(R.string.generic_yes),
            onConfirmClicked = { isDialogVisible = false },
            onDismissClicked = {
                isDialogVisible = false
                onRemove()
            }
        )
    }

    // System back goes to the same onNavigateBack as the back arrow.
    BackHandler {
        onNavigateBack()
    }

    // This block runs during composition, so its callbacks fire again on any recomposition while
    // the state is unchanged.
    when (viewState) {
        is DotSettingsViewModel.RenameRemoveScreenViewState.RenamingSuccess -> {
            // Keeps the local name in step with the saved name before the state is reset.
            dotName = viewState.newDotName
            onResetScreenState()
        }
        DotSettingsViewModel.RenameRemoveScreenViewState.RemovingSuccess -> {
            // The state is reset before leaving the screen, so a stale RemovingSuccess is not
            // there the next time this screen is shown.
            onResetScreenState()
            onRemoved()
        }
        DotSettingsViewModel.RenameRemoveScreenViewState.Renaming -> {
            PelneTroProgressSpinnerModal(
                progressMessage = stringResource(id = R.string.dot_rename_progress_message))
        }
        DotSettingsViewModel.RenameRemoveScreenViewState.Removing -> {
            PelneTroProgressSpinnerModal(
                progressMessage = stringResource(id = R.string.remove_dot_progress_message))
        }
        is DotSettingsViewModel.RenameRemoveScreenViewState.RenamingError -> {
            // Close and dismiss both just reset the state. Retry saves the same name that failed,
            // taken from the error state.
            ErrorScreen(
                headerText = stringResource(R.string.error_oh_snap),
                message = stringResource(id = R.string.unable_to_rename_dot),
                showCloseButton = true,
                showBackButton = false,
                showActionButton = true,
                showSecondaryButton = false,
                showTertiaryButton = true,
                actionButtonText = stringResource(R.string.error_action_button),
                dismissButtonText = stringResource(R.string.error_dismiss_button),
                onNavigateBack = onResetScreenState,
                onPrimaryButtonClick = { onSave(viewState.newDotName) },
                onDismiss = onResetScreenState
            )
        }
        DotSettingsViewModel.RenameRemoveScreenViewState.RemovingError -> {
            // Retry here calls onRemove directly and skips the confirmation dialog.
            ErrorScreen(
                headerText = stringResource(R.string.error_oh_snap),
                message = stringResource(id = R.string.unable_to_remove_dot),
                showCloseButton = true,
                showBackButton = false,
                showActionButton = true,
                showSecondaryButton = false,
                showTertiaryButton = true,
                actionButtonText = stringResource(R.string.error_action_button),
                dismissButtonText = stringResource(R.string.error_dismiss_button),
                onNavigateBack = onResetScreenState,
                onPrimaryButtonClick = { onRemove() },
                onDismiss = onResetScreenState
            )
        }
        // In Ready only the name input and, if open, the dialog are shown.
        DotSettingsViewModel.RenameRemoveScreenViewState.Ready -> {
            // Do nothing
        }
    }
}
