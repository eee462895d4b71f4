package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything the edit-device-name screen draws as plain values and callbacks. It keeps no
 * state of its own beyond what callers pass in.
 */
class EditDeviceNameContent(
    private val bannerColor: Int,
    private val bannerState: BannerState,
    private val onBannerDismiss: (Boolean) -> Unit,
    private val showErrorAction: Boolean,
    private val coroutineScope: CoroutineScope,
    private val flashStep: () -> Unit,
    private val onSuccessReady: () -> Unit,
    private val onFailureReady: () -> Unit,
    private val showProgress: Boolean,
    private val showDialog: Boolean,
    private val onDialogConfirm: () -> Unit,
    private val onDialogDismiss: () -> Unit,
    private val onBack: () -> Unit,
    private val requester: FocusRequester,
    private val onFocusChanged: (Boolean) -> Unit,
    private val maxLength: Int,
    private val nameText: String,
    private val onNameChange: (String) -> Unit,
    private val cursorSelection: CursorSelection,
    private val nameEnabled: Boolean,
    private val source: MutableInteractionSource,
    private val hintText: String,
    private val onDone: () -> Unit,
    private val focusState: MutableState<Boolean>,
    private val nameEditable: Boolean,
    private val onClearName: () -> Unit
) {
    @Composable
    fun RenderContent() {
        // Box children stack in call order. The banners, error screen, spinner and dialog each
        // draw above the ones before them, so the dialog is topmost.
        Box(modifier = Modifier) {
            Scaffold(
                topBar = { BackTopBar(onBack = onBack) },
                content = EditDeviceNameContentLambda(
                    requester, onFocusChanged, maxLength,
                    nameText, onNameChange, cursorSelection, nameEnabled,
                    source, hintText, onDone, focusState, nameEditable, onClearName
                )
            )

            // bannerState holds one value, so at most one of the two banners is visible at a time.
            // Both banners share the colour and the dismiss callback.
            PelneTroPositiveBanner(
                text = stringResource(R.string.edit_device_name_success),
                visible = (bannerState == BannerState.BANNER_SUCCESS),
                bgColor = Color(bannerColor),
                shouldShowAutoDismiss = true,
                onDismissRequest = onBannerDismiss
            )

            PelneTroNegativeBanner(
                text = stringResource(R.string.edit_device_name_error),
                visible = (bannerState == BannerState.BANNER_FAILURE),
                bgColor = Color(bannerColor),
                shouldShowAutoDismiss = true,
                shouldAnnounceForAccessibility = true,
                onDismissRequest = onBannerDismiss
            )

            // Retry has two paths. The primary action ends in onSuccessReady. The second runs
            // flashStep, waits 400 ms, then runs onFailureReady.
            ErrorScreen(
                title = stringResource(R.string.connection_error_title),
                message = stringResource(R.string.no_connectivity_msg),
                isLeftImage = true,
                isVisible = showErrorAction,
                shouldAutoDismiss = true,
                shouldAnnounceForAccessibility = false,
                isHorizontalRowLayout = false,
                isOneTimeMessageShown = false,
                actionButtonText = stringResource(R.string.retry_cap),
                actionPrimaryCallback = { launchSuccessFlash(coroutineScope, flashStep, onSuccessReady) },
                primary2Callback = { launchFailureFlash(coroutineScope, flashStep, onFailureReady) }
            )

            // The modal spinner is shown only while showProgress is true.
            if (showProgress) {
                PelneTroProgressSpinnerModal(
                    message = stringResource(R.string.updating)
                )
            }

            // Save calls onDialogConfirm, and dismissing calls onDialogDismiss.
            if (showDialog) {
                PelneTroAlertDialog(
                    title = stringResource(R.string.edit_device_name_confirm_title),
                    bodyText = stringResource(R.string.edit_device_name_confirm_body),
                    primaryText = stringResource(R.string.save_cap),
                    secondaryText = stringResource(R.string.cancel_cap),
                    primaryTest = onDialogConfirm,
                    onDismiss = onDialogDismiss
                )
            }
        }
    }

    companion object {
        /**
         * Returns at once without waiting. The callbacks run inside the caller's scope, so
         * cancelling that scope before they finish drops them.
         */
        fun launchSuccessFlash(coroutineScope: CoroutineScope, flashStep: () -> Unit, onSuccessReady: () -> Unit) {
            coroutineScope.launch {
                DelayedCallback(flashStep, onSuccessReady)
            }
        }

        /**
         * Returns at once. onFailureReady fires about 400 ms after flashStep, unless the scope is
         * cancelled first.
         */
        fun launchFailureFlash(coroutineScope: CoroutineScope, flashStep: () -> Unit, onFailureReady: () -> Unit) {
            coroutineScope.launch {
                BannerFlashLambda(flashStep, onFailureReady)
            }
        }
    }
}
