/*
 * Draws a create-location screen that keeps no state of its own: a scaffold with a top bar and one
 * name text field, plus two optional confirmation dialogs and an error screen. Each part is shown
 * or hidden by a boolean the caller passes in, and each user action goes straight to a caller
 * lambda. The focus requester, interaction source and hasFocus state are passed through unchanged
 * to the text field, so the caller owns them and must hold them across recompositions.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * The onSaveClick callback is wired to the text field's done action, while onTopBarDone goes to
 * the top bar's trailing action. This means saving can start from either place, and the caller has
 * to handle both.
 */
@Composable
fun CreateLocationScreenContent(
    showErrorScreen: Boolean,
    onErrorRetry: () -> Unit,
    onErrorClose: () -> Unit,
    onTopBarBack: () -> Unit,
    onTopBarDone: () -> Unit,
    showQuitDialog: Boolean,
    onQuitDismiss: () -> Unit,
    onQuitConfirm: () -> Unit,
    showPelneTroDialog: Boolean,
    onPelneTroDismiss: () -> Unit,
    onPelneTroConfirm: () -> Unit,
    focusRequester: FocusRequester,
    onFocusChanged: (Boolean) -> Unit,
    layoutKey: Int,
    locationName: String,
    onLocationNameChange: (String) -> Unit,
    isNameEnabled: Boolean,
    interactionSource: MutableInteractionSource,
    label: String,
    onSaveClick: () -> Unit,
    hasFocus: MutableState<Boolean>,
    onClearClick: () -> Unit
) {
    // The scaffold's padding values are applied to the ConstraintLayout so the content starts
    // below the top bar instead of under it.
    Scaffold(
        topBar = {
            CreateLocationTopBar(
                onNavigationClick = onTopBarBack,
                onTrailingClick = onTopBarDone
            )
        }
    ) { paddingValues ->
        ConstraintLayout(
            modifier = Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {

            // Two references are created: the spacer is the anchor, and the name row is chained
            // below it.
            val (
                iconSpacer,
                locationNameRow
            ) = createRefs()

            // The spacer has no height modifier, so it takes up no vertical space. The name row
            // therefore starts at the top of the padded area.
            Spacer(
                modifier = Modifier
                    .constrainAs(iconSpacer) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    }
            )

            LocationNameTextField(
                modifier = Modifier
                    .constrainAs(locationNameRow) {
                        // Tying start and end to the parent and using fillToConstraints makes the
                        // field span the full width, whatever its own content width is.
                        top.linkTo(iconSpacer.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        width = Dimension.fillToConstraints
                    },
                focusRequester = focusRequester,
                onFocusedChanged = onFocusChanged,
                hasFocus = hasFocus,
                layoutKey = layoutKey,
                locationName = locationName,
                onLocationNameChange = onLocationNameChange,
                isNameEnabled = isNameEnabled,
                interactionSource = interactionSource,
                label = label,
                onDoneClick = onSaveClick,
                onClearClick = onClearClick
            )
        }

        // The quit dialog is composed only while the caller's flag is true. Both buttons just call
        // back, so the caller has to clear showQuitDialog to close it.
        if (showQuitDialog) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onQuit = {
                    onQuitConfirm()
                },
                onCancel = {
                    onQuitDismiss()
                }
            )
        }

        // This dialog works the same way: the left (cancel) button calls onPelneTroDismiss and the
        // right button calls onPelneTroConfirm. Neither one changes showPelneTroDialog.
        if (showPelneTroDialog) {
            PelneTroAlertDialog(
                title = stringResource(id = R.string.smart_res_alert_dialog_title),
                text = stringResource(id = R.string.smart_res_alert_dialog_confirm_text),
                leftButtonText = stringResource(id = R.string.smart_res_alert_dialog_cancel_button),
                rightButtonText = stringResource(id = R.string.smart_res_alert_dialog_confirm_button),
                onLeftClick = {
                    onPelneTroDismiss()
                },
                onRightClick = {
                    onPelneTroConfirm()
                }
            )
        }
    }

    // The error screen is emitted after the Scaffold and outside it, so the scaffold padding does
    // not apply to it. The screen and both dialogs are controlled by separate flags, so more than
    // one can be composed at the same time.
    if (showErrorScreen) {
        ErrorScreen(
            headerText = stringResource(id = R.string.smart_res_alert_dialog_full_title),
            message = stringResource(id = R.string.smart_res_base_unexpected_error_description),
            primaryButtonText = stringResource(id = R.string.smart_res_base_unexpected_error_button),
            showSecondaryButton = false,
            showCloseButton = true,
            onClose = onErrorClose,
            onPrimaryAction = onErrorRetry
        )
    }
}
