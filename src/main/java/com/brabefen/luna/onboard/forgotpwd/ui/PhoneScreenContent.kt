/*
 * Lays out the phone-number step of password reset as a ConstraintLayout: a column of explanatory
 * text and a phone field fills the space above a button dock pinned to the bottom. The field reads
 * and edits the PhoneState inside a MutableState shared with the caller. Its dial-code prefix is
 * looked up from the UI state's country list by the current region code. The dock hands that same
 * state holder, banner state and callbacks to SubmitButtonContent, so the field and the submit
 * logic work on one phone value.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdUiState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * All inputs arrive through the constructor, so Content has no parameters beyond the
 * scaffold-style padding and must be called from a composable context.
 */
private class PhoneScreenContent(
    private val topPadding: Dp,
    private val onPhoneFocusChanged: (Boolean) -> Unit,
    private val phoneFocusRequester: FocusRequester,
    private val uiState: ForgotMyPwdUiState,
    private val onPhoneDone: () -> Unit,
    private val phoneStateHolder: MutableState<PhoneState>,
    private val isSubmitEnabled: Boolean,
    private val focusManager: FocusManager,
    private val bannerState: BannerState,
    private val submitText: String,
    private val onSubmitClick: () -> Unit,
    private val onRegionChanged: (String) -> Unit
) {
    @Composable
    fun Content(paddingValues: PaddingValues) {
        ConstraintLayout(
            Modifier
                .padding(paddingValues)
                .fillMaxSize()
        ) {
            // One reference for the text-and-field column and one for the dock, so the column can
            // be constrained against the dock's top edge.
            val (selector, btnContainer) = createRefs()
            Column(
                Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = topPadding,
                        end = MainTheme.dimens.spacing16
                    )
                    .fillMaxWidth()
                    .constrainAs(selector) {
                        top.linkTo(parent.top)
                        bottom.linkTo(btnContainer.top)
                        start.linkTo(parent.start)
                        end.linkTo(parent.end)
                        // The column stretches from the parent's top down to the dock's top, and
                        // fillToConstraints makes its height exactly that gap, so its content is
                        // kept above the dock rather than drawn under it.
                        height = Dimension.fillToConstraints
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.forgot_pwd_subtext),
                    color = MainTheme.colors.contentSecondary
                )
                PelneTroVerticalSpacer24()
                // Focus changes are reported upward, and the requester lets the caller move focus
                // into the field programmatically.
                PelneTroSelectorInputField(
                    modifier = Modifier
                        .onFocusChanged { onPhoneFocusChanged(it.isFocused) }
                        .focusRequester(phoneFocusRequester),
                    phoneState = phoneStateHolder.value.phoneNumber,
                    selectorValue = uiState.countryList?.firstOrNull {
                        // If countryList is null or no entry's code matches the region code, the
                        // selector shows an empty string instead of a dial code.
                        it.code == phoneStateHolder.value.regionCode
                    }?.dialCode ?: "",
                    onValueChange = phoneStateHolder.value::updatePhoneNumber,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    onSelectorQuery = onPhoneDone,
                ) { phoneStateHolder.value.clearPhoneNumber() }
            }
            PelneTroButtonDock(
                Modifier.constrainAs(btnContainer) {
                    bottom.linkTo(parent.bottom)
                }
            ) {
                // A new SubmitButtonContent is built on each recomposition, so it always sees the
                // current enabled flag and UI state.
                SubmitButtonContent(
                    isSubmitEnabled = isSubmitEnabled,
                    focusManager = focusManager,
                    phoneStateHolder = phoneStateHolder,
                    bannerState = bannerState,
                    submitText = submitText,
                    onSubmitClick = onSubmitClick,
                    uiState = uiState,
                    onRegionChanged = onRegionChanged
                ).Content()
            }
        }
    }
}
