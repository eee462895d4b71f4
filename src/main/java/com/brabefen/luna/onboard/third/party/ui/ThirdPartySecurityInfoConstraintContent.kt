/*
 * Builds a contact-details sign-up screen with a phone field and region selector, an optional
 * region picker, an email field, an email opt-in checkbox and a create-account button. A
 * ConstraintLayout pins the input column to the top of the parent and the checkbox/button column
 * to the bottom, and both span the full width. The screen reads its values from uiState and
 * phoneState and owns no state of its own, so every edit goes out through the supplied callbacks.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SelectRegionText
import com.brabefen.luna.onboard.third.party.vm.ThirdPartySecurityInfoUiState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.Checkbox
import com.pelnetro.design.composables.PelneTroHorizontalSpacer12
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * Phone edits go straight to phoneState.onPhoneNumberChange, not to onPhoneNumberChanged;
 * onPhoneNumberChanged, onTosClick, bannerState and both error texts are only passed on to
 * onSubmit when the button is clicked.
 */
@Composable
fun ThirdPartySecurityInfoConstraintContent(uiState: ThirdPartySecurityInfoUiState,
    onTosClick: (String) -> Unit,
    onPhoneNumberChanged: (value: String) -> Unit,
    phoneState: PhoneState,
    onEmailChanged: (value: String) -> Unit,
    onCheckboxChange: (Boolean) -> Unit,
    onRegionClick: () -> Unit,
    onSubmitClick: () -> Unit,
    isValid: () -> Boolean,
    bannerState: BannerState,
    focusRequester: FocusRequester,
    onFocusChanged: (FocusState) -> Unit,
    onPhoneClick: () -> Unit,
    focusManager: FocusManager,
    phoneErrorText: String,
    emailErrorText: String,
    modifier: Modifier = Modifier
){
    ConstraintLayout(modifier = modifier) {
    // Creates one reference per column: the input column uses the first and the checkbox/button
    // column uses the second.
    val (contentConstraint, bottomConstraint) = createRefs()
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.constrainAs(contentConstraint){
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            end.linkTo(parent.end)
              // With fillToConstraints, the column stretches to the parent's start and end links
              // instead of wrapping its content.
              width = Dimension.fillToConstraints

        }
    ){
        PelneTroParagraphMediumText(text = stringResource(R.string.enter_contact_method),)
        PelneTroVerticalSpacer28()
        // The caller's focusRequester and onFocusChanged are attached to this field only, so focus
        // reporting covers the phone input and not the email input.
        PelneTroSelectorInputField(
            modifier = Modifier
                .focusRequester(focusRequester)
                .onFocusChanged { onFocusChanged(it) }

            ,
            selectorValue = uiState.regionCodeValue,
            value = phoneState.phoneNumber,
            hint = uiState.phoneNumberHint,
            onValueChange = phoneState::onPhoneNumberChange,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            isInputError = uiState.phoneNumberInvalid,
            onSelectorQuery = onPhoneClick
        )
        // The region text is shown only when isChinaApp() returns false; otherwise the email field
        // follows the phone field directly.
        if(!isChinaApp()) {
            PelneTroVerticalSpacer16()
            SelectRegionText(
                value = uiState.regionNameValue,
                onClick = {
                    focusManager.clearFocus(true)
                    onRegionClick.invoke()
                }
            )
        }
        PelneTroVerticalSpacer16()
        PelneTroInputField(
            value = uiState.emailValue,
            onValueChange = onEmailChanged,
            hint = if (uiState.receiveEmailCheckState == CheckboxState.CHECKED) stringResource(id = R.string.optional_hint) else stringResource(id = R.string.required_email),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email
            ),
            isError = uiState.emailInvalid
        )

    }
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.constrainAs(bottomConstraint){
            // This column has no link to the top column, so the two are placed independently of
            // each other.
            bottom.linkTo(parent.bottom)
            linkTo(start = parent.start, end = parent.end)
            width = Dimension.fillToConstraints
        }
    ){

        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ){
            Checkbox(
                modifier = Modifier.size(MainTheme.dimens.spacing24),
                state = uiState.receiveEmailCheckState,
                onStateChanged = { onCheckboxChange(it == CheckboxState.CHECKED) }
            )
            PelneTroHorizontalSpacer12()
            PelneTroParagraphSmallText(text = stringResource(id = R.string.email_check_box))
        }
        PelneTroVerticalSpacer20()
        PelneTroPrimaryButton(
            text = stringResource(R.string.create_account),
            enabled = phoneState.phoneNumber.isNotEmpty() && isValid() && !uiState.isProcessing,
            onClick = {
                onSubmit(phoneState, onTosClick, bannerState, phoneErrorText, uiState, onPhoneNumberChanged, emailErrorText, onSubmitClick)
            }
        )
        PelneTroVerticalSpacer16()
    }
    }
}
