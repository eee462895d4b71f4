/*
 * Builds the children of a constraint layout for the phone step of a password reset: a labelled
 * phone number field placed toward the top and a submit button dock pinned to the bottom. Each run
 * first updates the layoutPass and compositionSource holders and resets the layout scope. It then
 * creates the two references that the field column and the dock are constrained to. Callbacks,
 * constraint lambdas and the side effect are kept in remember, so each is rebuilt only when its
 * keys change.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdUiState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Content of the ConstraintLayout in ForgotMyPwdEnterPhoneStatelessScreen:
 * the phone number field and the submit button dock.
 */
internal class PhoneScreenLayoutContent(
    private val layoutPass: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val sideEffectState1: MutableState<*>,
    private val sideEffectState2: MutableState<*>,
    private val topPadding: Dp,
    private val onFocusChange: (FocusState) -> Unit,
    private val focusRequester: FocusRequester,
    private val uiState: ForgotMyPwdUiState,
    private val onSelectorClick: () -> Unit,
    private val phoneStateHolder: MutableState<PhoneState>,
    private val submitEnabled: Boolean,
    private val focusManager: FocusManager,
    private val bannerState: BannerState,
    private val submitText: String,
    private val onSubmit: () -> Unit,
    private val onBannerDismiss: (BannerState) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Written at the start of every run, before any child is emitted.
        layoutPass.value = Unit
        // Only a first run that finds Unknown sets the source to Content; any other value already
        // stored is left as it is.
        if (compositionSource.value === CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Resetting the scope before createRefs means the two references below are created from a
        // clean scope on every run.
        scope.reset()
        with(scope) {
            val (phoneSelectorField, submitButton) = createRefs()

            // The column's constraint lambda depends on the top padding and the submit button
            // reference, so it is remembered against both and rebuilt only when either changes.
            // The same topPadding also pads the column's top edge.
            Column(
                modifier = Modifier
                    .padding(start = MainTheme.dimens.spacing16, top = topPadding, end = MainTheme.dimens.spacing16)
                    .fillMaxWidth()
                    .constrainAs(
                        phoneSelectorField,
                        remember(topPadding, submitButton) { constrainInput(topPadding, submitButton) },
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(id = R.string.mobile_phone),
                    color = MainTheme.colors.contentSecondary,
                )
                PelneTroVerticalSpacer24()
                // The dial code is the dialCode of the country whose code equals the state's
                // regionCode, or an empty string when countryList is null or no country matches. A
                // new PhoneNumberUpdater is remembered each time the PhoneState value read from
                // the holder changes.
                PelneTroSelectorInputField(
                    modifier = Modifier
                        .onFocusChanged(remember(onFocusChange) { FocusChangeListener(onFocusChange) })
                        .focusRequester(focusRequester),
                    value = phoneState(phoneStateHolder).phoneNumber,
                    onValueChange = phoneState(phoneStateHolder).let { state ->
                        remember(state) { PhoneNumberUpdater(state) }
                    },
                    selectorValue = uiState.countryList?.find { it.code == phoneState(phoneStateHolder).regionCode }?.dialCode ?: "",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    isReadOnly = true,
                    onSelectorQuery = onSelectorClick,
                    hint = uiState.phoneNumberHint,
                    onClearText = remember(phoneStateHolder) { ClearPhoneNumberAction(phoneStateHolder) },
                )
            }

            // The constraint object is remembered with no keys, so the same
            // ConstrainBottomToParent instance is reused on every recomposition.
            PelneTroButtonDock(
                modifier = Modifier
                    .constrainAs(submitButton, remember { ConstrainBottomToParent }),
            ) {
                // A new SubmitButtonContent is built on each run from the current enablement,
                // banner state and phone holder, and its Content is emitted inside the dock.
                SubmitButtonContent(
                    submitEnabled = submitEnabled,
                    focusManager = focusManager,
                    phoneState = phoneStateHolder,
                    bannerState = bannerState,
                    submitText = submitText,
                    onSubmit = onSubmit,
                    uiState = uiState,
                    onBannerDismiss = onBannerDismiss,
                ).Content()
            }
            // SideEffect runs after every successful composition. The ConstraintSideEffect it runs
            // is recreated only when this scope or the channel changes, so it keeps the two state
            // holders it received when it was created.
            SideEffect(remember(this, channel) { ConstraintSideEffect(this, sideEffectState1, sideEffectState2, channel) })
        }
    }
}
