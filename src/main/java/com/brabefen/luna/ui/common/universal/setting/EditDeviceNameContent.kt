/*
 * Builds the edit-device-name screen. A scaffold holds a back top bar, a name field and a save
 * dock, and success and failure banners, a connection error screen, a progress spinner and a
 * confirm dialog are drawn over it. EditDeviceNameContent holds no logic of its own: it forwards
 * its constructor state and callbacks, and EditDeviceNameContentLambda draws the field and the
 * dock. The shared focusState is written by the field and read back to decide whether a tap clears
 * the name. The error screen's buttons start timed callbacks through the companion functions.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.material.Scaffold
import androidx.compose.ui.graphics.Color
import com.brabefen.luna.ui.common.ErrorScreen
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every property is a val, so a render shows only the values this instance was built with, and a
 * changed state needs a new instance. The one exception is focusState, a MutableState that the
 * field reads and writes.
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
        // Box stacks its children in the order they appear, so each overlay is drawn above the
        // ones before it and the dialog ends up on top.
        Box(modifier = Modifier) {
            // The content lambda passes onDone twice, as onSubmit and as onSave, so the keyboard
            // Done action and the dock button call the same callback. nameEditable becomes the
            // dock button's enabled flag.
            Scaffold(
                topBar = { BackTopBar(onBack = onBack)() },
                content = { padding ->
                    EditDeviceNameContentLambda(
                        requester, onFocusChanged, maxLength,
                        nameText, onNameChange, cursorSelection, nameEnabled,
                        source, hintText, onDone, focusState, nameEditable, onDone, onClearName
                    )(padding)
                }
            )

            // Both banners share bannerColor and onBannerDismiss. Visibility depends only on
            // bannerState, so at most one banner shows at a time.
            PelneTroPositiveBanner(
                message = stringResource(R.string.edit_device_name_success),
                visible = (bannerState == BannerState.BANNER_SUCCESS),
                color = Color(bannerColor),
                onDismiss = onBannerDismiss
            )

            PelneTroNegativeBanner(
                message = stringResource(R.string.edit_device_name_error),
                visible = (bannerState == BannerState.BANNER_FAILURE),
                color = Color(bannerColor),
                onDismiss = onBannerDismiss
            )

            // Retry goes through the success path and close goes through the failure path. Each
            // path runs flashStep in a new coroutine before its ready callback.
            if (showErrorAction) ErrorScreen(
                title = stringResource(R.string.connection_error_title),
                message = stringResource(R.string.no_connectivity_msg),
                primaryButtonText = stringResource(R.string.retry_cap),
                onPrimaryButtonClick = { launchSuccessFlash(coroutineScope, flashStep, onSuccessReady) },
                onClose = { launchFailureFlash(coroutineScope, flashStep, onFailureReady) }
            )

            // The spinner is declared after the banners and the error screen, so it covers them
            // while an update is in progress.
            if (showProgress) {
                PelneTroProgressSpinnerModal(
                    text = stringResource(R.string.updating)
                )
            }

            // Tapping Cancel and dismissing outside the dialog both call onDialogDismiss, and only
            // Save calls onDialogConfirm.
            if (showDialog) {
                PelneTroAlertDialog(
                    title = stringResource(R.string.edit_device_name_confirm_title),
                    text = stringResource(R.string.edit_device_name_confirm_body),
                    rightButtonText = stringResource(R.string.save_cap),
                    leftButtonText = stringResource(R.string.cancel_cap),
                    onRightClick = onDialogConfirm,
                    onLeftClick = onDialogDismiss,
                    onDismissRequest = onDialogDismiss
                )
            }
        }
    }

    companion object {
        /**
         * Runs flashStep at once and onSuccessReady about 400 ms later in a coroutine on the
         * caller's scope. If that scope is cancelled during the delay, onSuccessReady never runs.
         */
        fun launchSuccessFlash(coroutineScope: CoroutineScope, flashStep: () -> Unit, onSuccessReady: () -> Unit) {
            coroutineScope.launch {
                DelayedCallback(flashStep, onSuccessReady)
            }
        }

        /**
         * Launches in the same way as launchSuccessFlash, but hands flashStep and onFailureReady
         * to BannerFlashLambda instead of DelayedCallback.
         */
        fun launchFailureFlash(coroutineScope: CoroutineScope, flashStep: () -> Unit, onFailureReady: () -> Unit) {
            coroutineScope.launch {
                BannerFlashLambda(flashStep, onFailureReady)
            }
        }
    }
}

/**
 * The screen's content over the scaffold's PaddingValues; all state and callbacks come in through
 * the constructor. It is called from a plain composable lambda: the Compose compiler gives a class
 * that implements a composable function type no Function3 invoke, so passing an instance as the
 * content itself fails when it is drawn.
 */
internal class EditDeviceNameContentLambda(
    private val requester: FocusRequester,
    private val onFocusChange: (Boolean) -> Unit,
    private val maxLength: Int,
    private val text: String,
    private val onValueChange: (String) -> Unit,
    private val cursorSelection: CursorSelection,
    private val enabled: Boolean,
    private val interactionSource: MutableInteractionSource,
    private val hintText: String,
    private val onSubmit: () -> Unit,
    private val focused: MutableState<Boolean>,
    private val dockEnabled: Boolean,
    private val onSave: () -> Unit,
    private val onClear: () -> Unit
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        // Applying the scaffold's padding keeps the field and dock clear of the top bar.
        val layoutModifier = Modifier.padding(padding).fillMaxSize()

        ConstraintLayout(modifier = layoutModifier) {

            // Two references are created: one for the input column and one for the button dock.
            val (inputTextRef, dockRef) = createRefs()

            Column(modifier = Modifier.padding(
                start = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing28,
                end = MainTheme.dimens.spacing16
            ).constrainAs(inputTextRef) {
                // A vertical bias of 0 places the input column toward the top of its vertical
                // constraints.
                this.verticalBias = 0f
            }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                PelneTroParagraphMediumText(
                    text = stringResource(id = R.string.edit_device_name_hint_text_ui)
                )


                PelneTroNameInputWithHint(
                    modifier = Modifier.focusRequester(requester).padding(top = MainTheme.dimens.spacing24).onFocusChanged {
                        focused.value = it.isFocused
                        onFocusChange(it.isFocused)
                    },
                    value = text,
                    onValueChange = onValueChange,
                    enabled = enabled,
                    cursorSelection = cursorSelection,
                    interactionSource = interactionSource,
                    filters = mutableListOf(
                        MaxLengthFilter(maxLength)
                    ),
                    hint = hintText,
                    onClick = { if (focused.value) onClear() },
                    keyboardActions = KeyboardActions(onDone = {
                        requester.freeFocus()
                        focused.value = false
                        onSubmit()
                    }),
                )


                // The Unit key runs this effect once each time it enters the composition, not on
                // every recomposition, so focus is requested on entry only.
                LaunchedEffect(Unit) {
                    requester.requestFocus()
                }
            }


            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dockRef) {
                    // A vertical bias of 1 pushes the dock to the bottom of its constraints,
                    // opposite the input column.
                    this.verticalBias = 1f
                }
            ) {
                // The button's enabled flag comes from nameEditable through dockEnabled.
                PelneTroPrimaryButton(
                    enabled = dockEnabled,
                    onClick = {
                        onSave()
                    }
                )
            }
        }


    }

}
