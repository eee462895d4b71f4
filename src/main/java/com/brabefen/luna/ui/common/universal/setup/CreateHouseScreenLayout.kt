/*
 * Stateless layout for creating a house: a Scaffold with a top bar and a text-entry body, plus up
 * to four overlays chosen by Boolean flags. Every value and callback comes from the constructor,
 * so the caller owns all state and decides which overlay is visible. content() forwards the
 * top-bar arguments to CreateHouseTopBar and the input arguments to CreateHouseScreenBody, then
 * emits the overlays after the Scaffold.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

/**
 * onAlertClose goes to the body, not to the alert dialog below; that dialog uses onAlertConfirm
 * and onAlertDismiss instead.
 */
class CreateHouseScreenLayout(
    private val showLoading: Boolean,
    private val onLoadingDismiss: () -> Unit,
    private val showQuitDialog: Boolean,
    private val onQuitConfirm: () -> Unit,
    private val onQuitCancel: () -> Unit,
    private val showError: Boolean,
    private val onErrorRetry: () -> Unit,
    private val onErrorDismiss: () -> Unit,
    private val showAlert: Boolean,
    private val onAlertConfirm: () -> Unit,
    private val onAlertDismiss: () -> Unit,
    private val onBack: () -> Unit,
    private val onInfo: () -> Unit,
    private val showBack: Boolean,
    private val showInfo: Boolean,
    private val focusRequester: FocusRequester,
    private val maxLength: Int,
    private val text: String,
    private val onSubmit: ((String) -> Unit)?,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hint: String,
    private val onClear: () -> Unit,
    private val focusState: MutableState<Boolean>,
    private val submitEnabled: Boolean,
    private val onAlertClose: () -> Unit
) {
    @Composable
    fun content() {
        // The Scaffold's content padding is passed as the only argument to the body's content
        // call.
        Scaffold(
            topBar = {
                CreateHouseTopBar(
                    onBack = onBack,
                    onInfo = onInfo,
                    showBack = showBack,
                    showInfo = showInfo
                )
            },
            content = {
                CreateHouseScreenBody(
                    focusRequester = focusRequester,
                    maxLength = maxLength,
                    text = text,
                    onSubmit = onSubmit,
                    enabled = enabled,
                    interactionSource = interactionSource,
                    hint = hint,
                    onClear = onClear,
                    focusState = focusState,
                    submitEnabled = submitEnabled,
                    onAlertClose = onAlertClose
                ).content(it)
            }
        )

        // The overlay flags are checked independently rather than as alternatives, so several
        // overlays can appear together. Each overlay shows only while its flag is true at
        // recomposition. The spinner's dismiss request goes to onLoadingDismiss.
        if (showLoading) {
            PelneTroProgressSpinnerModal(
                message = stringResource(R.string.esp_setup_findingdevice),
                onDismissRequest = onLoadingDismiss
            )
        }
        // The quit confirmation uses the device-registration quit type, and quitting and
        // cancelling each go to their own callback.
        if (showQuitDialog) {
            QuitConfirmationAlertDialog.Compose(
                type = QuitConfirmationAlertDialog.Type.QuitDeviceRegistration,
                onQuit = onQuitConfirm,
                onCancel = onQuitCancel
            )
        }
        // The error screen offers only a close button and a primary retry button; its back,
        // secondary and tertiary buttons are switched off.
        if (showError) {
            ErrorScreen(
                title = stringResource(R.string.generic_error_title),
                message = stringResource(R.string.alter_tryagain),
                showCloseButton = true,
                showBackButton = false,
                showSecondaryButton = false,
                showTertiaryButton = false,
                onClose = onErrorDismiss,
                primaryButtonText = stringResource(R.string.alert_retry),
                onPrimaryButtonClick = onErrorRetry
            )
        }
        // The positive button maps to onAlertConfirm, and the back-labelled negative button maps
        // to onAlertDismiss.
        if (showAlert) {
            PelneTroAlertDialog(
                title = stringResource(R.string.esp_style_stopdialogtitle),
                message = stringResource(R.string.esp_style_stopdialogmessage),
                positiveButtonText = stringResource(R.string.esp_style_stopsetup),
                negativeButtonText = stringResource(R.string.button_text_back),
                onPositiveButtonClick = onAlertConfirm,
                onNegativeButtonClick = onAlertDismiss
            )
        }
    }
}
