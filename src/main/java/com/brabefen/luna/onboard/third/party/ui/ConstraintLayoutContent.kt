/*
 * Composable function object that draws a two-column ConstraintLayout for entering a phone number
 * and an email address, with an email-consent checkbox and a submit button. Each call writes
 * recomposeTrigger, records the scope's helpers hash, resets the scope and creates two references.
 * It then lays out both columns with firstRowConstraints and secondRowConstraints. User input goes
 * out through handler objects and callbacks built from the constructor arguments, and the shown
 * values come back from uiState and phoneState. After both columns are composed, a change in the
 * helpers hash schedules onLayoutChanged as a side effect.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SelectRegionText
import com.brabefen.luna.onboard.third.party.vm.ThirdPartySecurityInfoUiState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.Checkbox
import com.pelnetro.design.composables.CheckboxState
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
 * Content of the security info constraint layout: phone and email inputs,
 * the receive-email checkbox and the submit button.
 */
class ConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val scope:ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val requester: FocusRequester,
    private val onPhoneFocusChanged: (FocusState) -> Unit,
    private val uiState: ThirdPartySecurityInfoUiState,
    private val phoneState: PhoneState,
    private val onRegionSelectorClick: () -> Unit,
    private val focusManager: FocusManager,
    private val onRegionNameClick: () -> Unit,
    private val onEmailChanged: (String) -> Unit,
    private val isPhoneValid: () -> Boolean,
    private val onPhoneError: (String) -> Unit,
    private val bannerState: BannerState,
    private val regionCode: String,
    private val onSubmitSuccess: (String) -> Unit,
    private val phoneCountry: String,
    private val onSubmitFailed: () -> Unit,
    private val onReceiveEmailChecked:(CheckboxState)->Unit
) : @Composable () -> Unit {
    /**
     * Invoked as the layout's content lambda, so each recomposition reruns the whole sequence from
     * the trigger write to the hash check.
     */
    @Composable
    override fun invoke() {
        // Signal that the layout content has been recomposed.
        recomposeTrigger.value = Unit
        // Remember the helpers hash so helper changes can be detected after composing.
        val previousHashCode = scope.helpersHashCode
        // Reset runs after the hash is captured and before createRefs, so this pass creates its
        // references from a cleared scope rather than adding to those of the previous pass.
        scope.reset()
        // Two references, one for each column below.
        val (rowFirst, rowSecond) = scope.createRefs()

        // First column holds the entry message, the phone selector field, the optional region name
        // and the email field.
        Column(
            modifier = with(scope) { Modifier.constrainAs(rowFirst, firstRowConstraints) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroParagraphMediumText(
                text = stringResource(id = R.string.text_security_info_security_info_entry_message)
            )

            // The read-only main value is the region code and the selector value is the phone
            // number. Edits and focus go to phoneState through the handler objects, and outer
            // focus changes go to onPhoneFocusChanged.
            PelneTroVerticalSpacer28()
            // phone number
            PelneTroSelectorInputField(
                modifier = Modifier
                    .focusRequester(requester)
                    .onFocusChanged { onPhoneFocusChanged(it) },
                value = uiState.regionCodeValue,
                selectorValue = phoneState.phoneNumber,
                onValueChange = PhoneNumberChangeHandler(phoneState),
                isError = uiState.phoneNumberInvalid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isReadOnly = true,
                onSelectorQuery = onRegionSelectorClick,
                onFocusChanged = PhoneNumberFocusHandler(phoneState)
            )

            // The region name row appears only when isChinaApp() is false; its click goes through
            // RegionNameClickHandler together with focusManager.
            if (isChinaApp().not()) {
                PelneTroVerticalSpacer16()
                SelectRegionText(
                    content = uiState.regionNameValue,
                    onClick = RegionNameClickHandler(focusManager, onRegionNameClick)
                )
            }
            // This spacer sits outside the condition, so the email field keeps the same gap in
            // both cases.
            PelneTroVerticalSpacer16()
            val receiveEmailKeyboardOption =
                KeyboardOptions(keyboardType = KeyboardType.Email)
            // Only CHECKED selects the required-style support text; any other checkbox state
            // selects the optional text.
            val supportText =
                if (uiState.receiveEmailCheckState == CheckboxState.CHECKED) stringResource(com.pelnetro.design.R.string.text_receive_email_support_text)
                else stringResource(com.pelnetro.design.R.string.text_receive_email_optional_support_text)
            // Email text is not stored here: each change goes to onEmailChanged, and the field
            // shows uiState.emailValue and uiState.emailInvalid.
            PelneTroInputField(
                null,
                value = uiState.emailValue,
                onValueChange = onEmailChanged,
                keyboardOptions = receiveEmailKeyboardOption,
                isError = uiState.emailInvalid,
                supportText = supportText
            )
        }


            // Second column holds the consent row and the submit button.
            Column(
                modifier = with(scope) { Modifier.constrainAs(rowSecond, secondRowConstraints) },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // receive-email checkbox
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // The checkbox does not change its own state; the clicked state goes to
                    // onReceiveEmailChecked, so the mark follows uiState.receiveEmailCheckState.
                    Checkbox(
                        modifier = Modifier.size(MainTheme.dimens.spacing24),
                        state = uiState.receiveEmailCheckState,
                        onClick = { onReceiveEmailChecked(it) },
                    )
                    PelneTroHorizontalSpacer12()
                    PelneTroParagraphSmallText(
                        text = stringResource(id = R.string.onboard17_7_receive_email_option1_text)
                    )
                }


                PelneTroVerticalSpacer20()

                // Short-circuit order matters here. An empty phone number gives false without
                // calling isPhoneValid, and a valid number still gives false while
                // uiState.isProcessing() is true.
                val enablePrimaryButton =
                    (phoneState.phoneNumber.isNotEmpty()) && isPhoneValid() && !uiState.isProcessing()

                // A new SubmitPhoneAction is built on each composition from the current phone
                // state, region code, country and callbacks, so a click submits the values of the
                // latest composition.
                PelneTroPrimaryButton(
                    content = stringResource(id = com.pelnetro.design.R.string.text_common_submit),
                    enabled = enablePrimaryButton,
                    onClick = SubmitPhoneAction(
                        phoneState, onPhoneError, bannerState,
                        regionCode, uiState, onSubmitSuccess, phoneCountry, onSubmitFailed
                    )

                )

                PelneTroVerticalSpacer16()
            }
        // The hash is compared only after both columns are composed. If it changed, SideEffect
        // runs onLayoutChanged after the composition is applied, not during it.
        if (scope.helpersHashCode != previousHashCode) {
            SideEffect(onLayoutChanged)
        }

    }


}
