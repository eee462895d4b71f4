/*
 * Draws the rename-group screen body as an object that can be passed wherever a composable taking
 * PaddingValues is expected, such as scaffold content. Every piece of screen state arrives as a
 * caller-owned MutableState, so writes made here trigger recomposition for the caller too. The
 * user edits the name, taps Save once the text is non-empty, and confirms in a dialog that hands
 * the text to viewModel.saveGroup. The loading overlay and the exit dialog only appear from flags
 * this class reads; nothing here sets them to true.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.navigation.NavController

import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.group.viewmodel.EditWindowGroupViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroButtonPrimary
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

/**
 * Implementing the composable function type means an instance is invoked like a lambda, and the
 * constructor parameters stand in for values a lambda would capture.
 */
class EditGroupNameScreenScaffoldContent(
    private val navController: NavController,
    private val focusManager: FocusManager,
    private val viewModel: EditWindowGroupViewModel,
    private val focusRequester: FocusRequester,
    private val interactionSource: MutableInteractionSource,
    private val isNameFocused: MutableState<Boolean>,
    private val nameText: MutableState<String>,
    private val nameHint: MutableState<String>,
    private val isNameError: MutableState<Boolean>,
    private val showSaveDialog: MutableState<Boolean>,
    private val showLoading: MutableState<Boolean>,
    private val showExitDialog: MutableState<Boolean>
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(paddingValues: PaddingValues) {
        // The scaffold insets are applied before the horizontal spacing, so the 16 spacing is
        // added inside the area the scaffold leaves free; fillMaxSize gives the bottom constraint
        // of the dock a full-height parent to link to.
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
                .padding(horizontal = MainTheme.dimens.spacing16)
        ) {
            // Create references for the constrained children
            val (titleContainer, buttonDock) = createRefs()
            // Only the top edge is constrained, so the column keeps its natural height starting at
            // the top of the parent.
            Column(
                modifier = Modifier.constrainAs(titleContainer) {
                    top.linkTo(parent.top)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(
                    text = stringResource(id = R.string.rename_group),
                    modifier = Modifier.padding(top = MainTheme.dimens.spacing28)
                )

                // Input is passed through MaxLengthFilter with maxLength 40, and the cursor is
                // placed at the end of the current text.
                PelneTroNameInputWithHint(
                    modifier = Modifier
                        .focusRequester(focusRequester = focusRequester)
                        .onFocusChanged {
                            // Tracking focus here lets the click handler below tell whether a
                            // focus request is still needed.
                            isNameFocused.value = it.isFocused
                        }
                        .padding(top = MainTheme.dimens.spacing24),
                    value = nameText.value,
                    onValueChange = {
                        nameText.value = it
                    },
                    cursorSelection = CursorSelection.END,
                    hint = nameHint.value,
                    filters = mutableListOf(MaxLengthFilter(maxLength = 40)),
                    interactionSource = interactionSource,
                    onClick = {
                        nameText.value = ""
                        if (!isNameFocused.value) {
                            // Clicking the field empties nameText, which also disables Save; focus
                            // is requested only when the field isn't already focused.
                            focusRequester.requestFocus()
                        }
                    }
                )
            }

            // Save stays disabled while nameText is empty, so the confirmation dialog can only be
            // opened from here with some text entered.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(buttonDock) {
                    bottom.linkTo(parent.bottom)
                },
                primaryButton = {
                    PelneTroButtonPrimary(
                        text = stringResource(id = R.string.save_button_text),
                        isEnabled = nameText.value.isNotEmpty(),
                        onClick = {
                            showSaveDialog.value = true
                        },
                    )
                }
            )

            // The dialog lives inside the layout but is driven solely by showSaveDialog, which the
            // Save button sets and both dialog callbacks reset.
            if (showSaveDialog.value) {
                PelneTroAlertDialog(
                    title = stringResource(id = R.string.window_group_save_dialog_title),
                    message = stringResource(id = R.string.window_group_save_dialog_message),
                    positiveButtonText = stringResource(id = R.string.txt_save),
                    negativeButtonText = stringResource(id = R.string.txt_cancel),
                    onDismiss = {
                        showSaveDialog.value = false
                    },
                    onPositiveAction = {
                        focusManager.clearFocus()
                        if (nameText.value.isEmpty()) {
                            // An empty name at confirmation time raises isNameError and closes the
                            // dialog without calling the view model.
                            isNameError.value = true
                            showSaveDialog.value = false
                        } else {
                            // Focus is cleared before this call, which also drops isNameFocused
                            // through onFocusChanged; the current text is saved and the dialog is
                            // closed.
                            viewModel.saveGroup(nameText.value)
                            showSaveDialog.value = false
                        }
                    }
                )
            }
        }

        // Drawn after and outside the ConstraintLayout, so the spinner sits over the whole screen
        // while showLoading is true.
        if (showLoading.value) {
            PelneTroProgressSpinnerModal(text = stringResource(id = R.string.window_group_saving_dialog_text))
        }

        // Confirming discards the edit by closing the dialog and popping the back stack; nameText
        // is not saved on this path.
        if (showExitDialog.value) {
            PelneTroAlertDialog(
                title = stringResource(id = R.string.window_group_back_dialog_title),
                message = stringResource(id = R.string.window_group_back_dialog_message),
                positiveButtonText = stringResource(id = R.string.txt_discard),
                negativeButtonText = stringResource(id = R.string.window_group_back_dialog_cancel),
                onDismiss = {
                    showExitDialog.value = false
                },
                onPositiveAction = {
                    showExitDialog.value = false
                    navController.popBackStack()
                }
            )
        }
    }
}
