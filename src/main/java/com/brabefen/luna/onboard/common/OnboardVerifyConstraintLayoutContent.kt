/*
 * Builds a verification-code screen inside an existing ConstraintLayout scope: a top column of
 * per-character input fields with a resend control, a bottom column pinned to the parent's bottom
 * with alternative delivery options and a continue button, and alerts driven by flags in
 * OTPUiState. Each invocation first updates layoutDone and compositionSource, then resets the
 * scope before creating references, and ends with a SideEffect that hands the scope, startState,
 * endState and channel to ConstraintLayoutSideEffect. Callbacks passed in are wrapped in small
 * handler classes whose method references are remembered. digitFields is shared with those
 * handlers so key, value and tap handling can move focus between fields by index.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.node.Ref
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.vm.OTPUiState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.PelneTroBodySmallText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer40
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Holds one snapshot of OTPUiState plus every callback the screen can trigger; a new instance is
 * needed to show new state, since nothing here observes state changes itself.
 */
internal class OnboardVerifyConstraintLayoutContent(
    private val layoutDone: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val constraintScope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val startState: MutableState<*>,
    private val endState: MutableState<*>,
    private val state: OTPUiState,
    private val onFrequentOperationDismiss: () -> Unit,
    private val onCommonErrorDismiss: () -> Unit,
    private val onQuitDialog: (Boolean) -> Unit,
    private val suffix: String,
    private val onResendAction: (ResendErrorType) -> Unit,
    private val onResendSmsAction: () -> Unit,
    private val digitFields: MutableList<FocusRequester>,
    private val onOtpKey: (index: Int, value: String) -> Unit,
    private val keyboardController: SoftwareKeyboardController?,
    private val onContinue: () -> Unit,
    private val onResendWhatsApp: () -> Unit,
    private val onTryVoiceCall: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Assigned on every invocation, before any content is emitted.
        layoutDone.value = Unit
        // Only moves the source from Unknown to Content, so a value already set by the caller is
        // kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears references and constraints left from the previous pass so createRefs starts fresh
        // each time invoke runs.
        constraintScope.reset()
        with(constraintScope) {
            // hRef anchors the input column to the top and vRef anchors the action column to the
            // bottom.
            val (hRef, vRef) = createRefs()

            Column(
                modifier = Modifier.constrainAs(hRef) {
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroVerticalSpacer28()
                // Each field's Box gets weight 1f, so the fields share the row width equally,
                // separated by cornerRadius.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(cornerRadius),
                    verticalAlignment = Alignment.Top,
                ) {
                    // One field per entry in stringList, so a list of six strings gives six
                    // fields.
                    state.stringList.forEachIndexed { index, item ->
                        val focusRequester = remember { FocusRequester() }
                        // Inserted at the field's own index so the handlers can find a field's
                        // neighbours through digitFields by position.
                        digitFields.add(index, focusRequester)
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // The cursor is placed after the current text, so "7" gives
                            // TextRange(1); every field except the last uses ImeAction.Next and
                            // the last uses Done, so with four entries indexes 0 to 2 get Next and
                            // index 3 gets Done.
                            OnboardVerifyInputField(
                                modifier = Modifier
                                    .width(fieldWidth)
                                    .height(fieldHeight)
                                    .focusable(true)
                                    .focusRequester(focusRequester)
                                    .onKeyEvent(
                                        remember(item, index, digitFields, onOtpKey) {
                                            // Keyed on item, so the handler is rebuilt whenever
                                            // the field's text changes and always sees the current
                                            // value when backspace is pressed.
                                            BackspaceKeyHandler(
                                                item,
                                                index,
                                                digitFields,
                                                onOtpKey
                                            )::handleBackspace
                                        }
                                    ),
                                value = TextFieldValue(item, TextRange(item.length)),
                                options = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = if (index == state.stringList.size - 1)
                                        ImeAction.Done
                                    else
                                        ImeAction.Next,
                                ),
                                onValueChange = remember(onOtpKey, index, state, digitFields) {
                                    // Keyed on the whole state, so a new handler is created for
                                    // every new state snapshot.
                                    OtpInputChangeHandler(
                                        onOtpKey,
                                        index,
                                        state,
                                        digitFields
                                    )::onDigitChanged
                                },
                            )
                            // With indication set to null below, taps on the overlay show no
                            // visual feedback.
                            val interaction = remember { MutableInteractionSource() }
                            // A transparent box the same size as the field, drawn over it in the
                            // same parent Box, so taps reach FocusAndShowKeyboard rather than the
                            // field.
                            Box(
                                modifier = Modifier
                                    .width(fieldWidth)
                                    .height(fieldHeight)
                                    .background(Color.Transparent)
                                    .clickable(
                                        interactionSource = interaction,
                                        indication = null,
                                        onClick = remember(digitFields, keyboardController) {
                                            FocusAndShowKeyboard(
                                                digitFields,
                                                keyboardController
                                            )::focusAndShowKeyboard
                                        }
                                    )
                            )
                        }
                    }
                }
                PelneTroVerticalSpacer28()

                // With a non-empty suffix the button's click does nothing and it shows the suffix
                // label; with an empty suffix it shows the resend text and routes through
                // ResendSmsClick.
                if (suffix.isNotEmpty()) TextButton(
                    onClick = remember { NoOpAction::doNothing },
                    modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                ) { SuffixedLabelContent(suffix).suffixedLabel(this) }
                else TextButton(
                    onClick = remember(onResendAction, onResendSmsAction) {
                        // Both the generic resend callback and the SMS-specific one are handed to
                        // the wrapper.
                        ResendSmsClick(onResendAction, onResendSmsAction)::onClick
                    },
                    modifier = Modifier.align(alignment = Alignment.CenterHorizontally),
                ) {
                    PelneTroBodySmallText(
                        text = stringResource(id = R.string.resend),
                        fontWeight = MainTheme.fontWeights.emphasized,
                        textStyle = MainTheme.typography.bodySmall,
                        color = MainTheme.colors.actionPrimary,
                    )
                }
                PelneTroVerticalSpacer40()
            }
            // Pinned to the bottom of the parent; imePadding lifts the column above the soft
            // keyboard when it is open.
            Column(
                modifier = Modifier
                    .constrainAs(vRef) {
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                    }
                    .imePadding(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // The alternative-channel hint and buttons are composed only when isChinaApp is
                // false; otherwise only the continue button appears here.
                if (!isChinaApp) {
                    val connectWhatsApp = stringResource(id = R.string.OTP_Verification_Not_Receiving_Immediately)
                    PelneTroLabelSmallText(
                        text = connectWhatsApp,
                        color = MainTheme.colors.contentTertiary,
                        textAlign = TextAlign.Center,
                    )

                    PelneTroVerticalSpacer12()
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Enabled only while suffix is empty, the same condition under which the
                        // SMS resend button is active.
                        TextButton(
                            onClick = remember(onResendAction, onResendWhatsApp) {
                                ResendWhatsAppClick(onResendAction, onResendWhatsApp)::onClick
                            },
                            enabled = suffix.isEmpty()
                        ) {
                            ColoredLabelContent(suffix).coloredLabel(this)
                        }

                        PelneTroLabelSmallText(
                            text = stringResource(id = R.string.OTP_Verification_Connect_With),
                            color = MainTheme.colors.contentTertiary,
                            textAlign = TextAlign.Start,
                        )

                        // Also disabled while a suffix is shown, and like the WhatsApp button it
                        // passes onResendAction along with its own callback.
                        TextButton(
                            onClick = remember(onResendAction, onTryVoiceCall) {
                                TryVoiceCallAction(onResendAction, onTryVoiceCall)::onClick
                            },
                            enabled = suffix.isEmpty()
                        ) {
                            TextButtonLabel(suffix).renderLabel(this)
                        }
                    }

                    PelneTroVerticalSpacer28()
                }
                // Enabled only when every entry is non-empty, the code is not marked incorrect and
                // no verification is in progress; for ["1","2",""] the button stays disabled until
                // the last field is filled.
                PelneTroPrimaryButton(text = stringResource(id = R.string.action_continue),
                    enabled = (state.stringList.all { it.isNotEmpty() } && !state.incorrectVerifyCode && !state.verifying),
                    onClick = remember(onResendAction, onContinue) { ButtonClick(onResendAction, onContinue)::onClick })
            }

            // Each alert is controlled by its own flag, so several can be composed in the same
            // pass.
            if (state.isShowFrequentOperation) {
                PelneTroAlert(
                    title = stringResource(id = R.string.OTP_Verification_Too_Many_Requests_Title),
                    body = stringResource(id = R.string.OTP_Verification_Too_Many_Requests_Body),
                    confirmText = stringResource(id = R.string.action_ok),
                    onConfirmAction = onFrequentOperationDismiss,
                )
            }
            // Dismissal goes straight to the caller's callback without a wrapper.
            if (state.showCommonErrorAlert) {
                PelneTroAlert(
                    title = stringResource(id = R.string.Common_Error_Title),
                    body = stringResource(id = R.string.Common_Error_Body),
                    confirmText = stringResource(id = R.string.action_ok),
                    onConfirmAction = onCommonErrorDismiss,
                )
            }

            // Note: Quit confirmation prompt
            if(state.isQuitDialogShown) {
                // Both buttons report through onQuitDialog: the secondary button through
                // FalseResultAction and the confirm button through TrueResultAction; the cancel
                // label uses the quit string and the confirm label reuses the title string.
                PelneTroAlert(
                    title = stringResource(id = R.string.OTP_Verification_Quit_Title),
                    body = stringResource(id = R.string.OTP_Verification_Quit_Body),
                    cancelText = stringResource(id = R.string.OTP_Verification_Quit),
                    confirmText = stringResource(id = R.string.OTP_Verification_Quit_Title),
                    onSecondaryClick = remember(onQuitDialog) { FalseResultAction(onQuitDialog)::onClick },
                    onConfirmAction = remember(onQuitDialog) { TrueResultAction(onQuitDialog)::onClick }
                )
            }
        }

        // Runs after every successful composition; the effect object is remembered by scope and
        // channel only, so startState and endState are taken from the pass in which that object
        // was first created.
        SideEffect(remember(constraintScope, channel) {
            ConstraintLayoutSideEffect(constraintScope, startState, endState, channel)
        })
    }
}
