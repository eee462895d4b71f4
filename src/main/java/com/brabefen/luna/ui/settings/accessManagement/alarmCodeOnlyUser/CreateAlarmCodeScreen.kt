/*
 * Shows a screen for entering a numeric alarm code for the named invitee, and keeps no state of
 * its own: everything it shows comes from AlarmCredentialsViewState. Each edit goes to the caller
 * through setPinCode and then validatePinCodeFormat. The caller must then write the new code and
 * isCodeValid flag back into state. Both the keyboard Done action and the primary button continue
 * only while isCodeValid is true. The system back gesture and the top bar arrow both lead to
 * onNavigateBack.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmCodeOnlyUser

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

@Composable
fun CreateAlarmCodeScreen(
    state : AlarmCodeAccessViewModel.AlarmCredentialsViewState,
    inviteeName: String,
    onNavigateBack: () -> Unit,
    onContinue: (pinCode: String) -> Unit,
    validatePinCodeFormat: (pinCode: String) -> Unit,
    setPinCode: (pinCode: String) -> Unit,
) = MainTheme {
    // Sends the system back press to the same callback as the top bar arrow, so both exits behave
    // alike.
    BackHandler(onBack = { onNavigateBack() })
    // The spinner is drawn alongside the Scaffold rather than in place of it, so the form stays
    // composed underneath while loading.
    if (state.isLoading) ProgressSpinnerModalDefaultText()
    Scaffold (
        topBar = {
            PelneTroTopBar(
                leadingIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onNavigateBack,
                title = stringResource(R.string.alarms_screen_topbar_title),
            )
        }
    ) {
        ConstraintLayout(
            Modifier
                .fillMaxSize()
                .padding(it)
        ) {
            // The text is pinned to the parent top, the input field below the text, and the button
            // dock to the parent bottom.
            val (text, pelneTroInputField, buttons) = createRefs()
            val margin24 = dimens().spacing24
            val margin48 = dimens().spacing48
            PelneTroParagraphMediumText(
                text = stringResource(R.string.alarm_code_create_text, inviteeName),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimens().spacing16)
                    .padding(top = dimens().spacing24)
                    .constrainAs(text) {
                        top.linkTo(parent.top, margin = margin24)
                    }
            )
            // The field shows state.code, so typed input only appears once the caller writes it
            // back. The value is stored first and validated second.
            PelneTroInputField(
                value = state.code,
                onValueChange = {
                    setPinCode(it)
                    validatePinCodeFormat(it)
                },
                hint = stringResource(R.string.alarm_code_label),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                filters = mutableListOf(MaxLengthFilter(6)),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = dimens().spacing16)
                    .constrainAs(pelneTroInputField) {
                        top.linkTo(text.bottom, margin = margin48)
                    },
                keyboardActions = KeyboardActions(onDone = {
                    if (state.isCodeValid) {
                        // Reached only when isCodeValid is true, so with an invalid code the Done
                        // key does nothing instead of submitting, matching the disabled button.
                        onContinue(state.code)
                    }
                })
            )
            PelneTroButtonDock(
                modifier = Modifier
                    .constrainAs(buttons) {
                        bottom.linkTo(parent.bottom)
                    }
            ) {
                // Stays disabled until validation marks the state valid, so this screen hands
                // onContinue only codes that the last validation accepted.
                PelneTroPrimaryButton(
                    text = stringResource(R.string.main_continue),
                    enabled = state.isCodeValid,
                    onClick = { onContinue(state.code) },
                )
            }
        }
    }
}
