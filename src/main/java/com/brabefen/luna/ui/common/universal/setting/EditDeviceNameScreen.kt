/*
 * Adapts the device name screen's parameters to EditDeviceNameContent and renders it inside
 * MainTheme. It holds no state of its own beyond a remembered focus requester, a focus flag and a
 * coroutine scope.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.annotation.StringRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.toArgb
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.theme.MainTheme

/** The longest device name the field takes. */
private const val MAX_NAME_LENGTH = 32

/**
 * The device name page: the name field with its supporting text, save, the discard question, the network error
 * with its retry, the saving spinner and the save banners. The caller keeps all state.
 */
@Composable
fun EditDeviceNameScreen(
    interactionSource: MutableInteractionSource,
    onBackButtonClick: () -> Unit,
    bannerState: BannerState,
    @StringRes topBarTitleResId: Int,
    currentName: String,
    supportingText: String,
    onNameChange: (String) -> Unit,
    onClearText: () -> Unit,
    nameError: Boolean,
    onSubmit: () -> Unit,
    isNameChanged: Boolean,
    showDiscardDialog: Boolean,
    showNetworkErrorDialog: Boolean,
    onDismissNetworkDialog: () -> Unit,
    onRetryLastOperation: () -> Unit,
    showProgressDialog: Boolean,
    onPositiveButtonClick: () -> Unit,
    onNegativeButtonClick: () -> Unit,
    brightness: Int,
    onDismissBanner: () -> Unit,
    cursorSelection: CursorSelection,
) {
    // Content is inside MainTheme so that MainTheme.colors, read below, comes from this theme and
    // gives the banner its background as an ARGB int.
    MainTheme {
        // The caller's callbacks go in under the content's own parameter names: network-dialog
        // dismiss as flashStep, retry as onSuccessReady, and discard confirm and cancel as
        // onDialogConfirm and onDialogDismiss. onFailureReady and onFocusChanged get no-ops, and
        // the name field is always enabled and capped at 32 characters. The focus requester and
        // focus flag are remembered here, so they last across recompositions, but the caller
        // cannot reach them.
        EditDeviceNameContent(
            bannerColor = MainTheme.colors.backgroundPrimary.toArgb(),
            bannerState = bannerState,
            onBannerDismiss = { onDismissBanner() },
            showErrorAction = showNetworkErrorDialog,
            coroutineScope = rememberCoroutineScope(),
            flashStep = onDismissNetworkDialog,
            onSuccessReady = onRetryLastOperation,
            onFailureReady = {},
            showProgress = showProgressDialog,
            showDialog = showDiscardDialog,
            onDialogConfirm = onPositiveButtonClick,
            onDialogDismiss = onNegativeButtonClick,
            onBack = onBackButtonClick,
            requester = remember { FocusRequester() },
            onFocusChanged = {},
            maxLength = MAX_NAME_LENGTH,
            nameText = currentName,
            onNameChange = onNameChange,
            cursorSelection = cursorSelection,
            nameEnabled = true,
            source = interactionSource,
            hintText = supportingText,
            onDone = onSubmit,
            focusState = remember { mutableStateOf(false) },
            nameEditable = isNameChanged,
            onClearName = onClearText,
        ).RenderContent()
    }
}
