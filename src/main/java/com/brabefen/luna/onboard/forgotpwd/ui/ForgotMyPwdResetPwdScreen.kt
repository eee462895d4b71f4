/*
 * Takes the new password twice and sets it through ForgotMyPwdViewModel under the step token
 * handed in by navigation. Both fields are local saveable state. Weakness and mismatch are worked
 * out from their text on each recomposition and only mark the fields as errors, while the button
 * applies the full rules before it calls resetPassword. The view model's busy and error flags
 * drive the spinner and the alert, and its PasswordReset event calls resetSuccess.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdEvent
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdViewModel
import com.brabefen.luna.utils.password.PasswordUtils
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The last step of a forgotten password: the new password, twice, set under the step [token] of the verified
 * code. The two must match and be strong enough (the password criteria); once set, [resetSuccess] runs.
 */
@Composable
fun ForgotMyPwdResetPwdScreen(
    token: String,
    resetSuccess: () -> Unit,
    quitModule: () -> Unit,
    viewModel: ForgotMyPwdViewModel = hiltViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    var password by rememberSaveable { mutableStateOf("") }
    var confirmation by rememberSaveable { mutableStateOf("") }
    // Empty text is never flagged, so a fresh field shows no error. Otherwise any strength score
    // below 4 counts as weak: a score of 3 turns the field red and keeps the button off.
    val weak = password.isNotEmpty() && PasswordUtils.passwordStrength(password) < 4
    // Flagged only once something is typed in the confirmation, and rechecked whenever either
    // field changes.
    val mismatch = confirmation.isNotEmpty() && confirmation != password

    LaunchedEffect(viewModel) {
        // Other events of the shared event type, such as CodeSent, are ignored here.
        viewModel.eventFlow.collect { if (it is ForgotMyPwdEvent.PasswordReset) resetSuccess() }
    }

    Scaffold(
        topBar = { PelneTroTopBar(title = stringResource(R.string.general__reset_password), navIcon = Icons.ARROW_LEFT.resId, onNavClick = quitModule) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = MainTheme.dimens.spacing16)) {
            PelneTroPasswordInputField(
                modifier = Modifier.fillMaxWidth().padding(top = MainTheme.dimens.spacing16),
                value = password,
                onValueChange = { password = it },
                isError = weak,
                label = stringResource(R.string.common_input_label_password),
            )
            PelneTroPasswordInputField(
                modifier = Modifier.fillMaxWidth().padding(vertical = MainTheme.dimens.spacing16),
                value = confirmation,
                onValueChange = { confirmation = it },
                isError = mismatch,
                label = stringResource(R.string.common_input_label_confirm_password),
            )
            PelneTroParagraphSmallText(text = stringResource(R.string.com_brabefen_luna_password_criteria))
            // Repeats the checks because the error flags treat empty fields as fine. A strong
            // password with an empty confirmation shows no error, yet the button stays off because
            // the two differ.
            PelneTroPrimaryButton(
                text = stringResource(R.string.general__reset_password),
                enabled = password.isNotEmpty() && !weak && confirmation == password && !uiState.isProcessing,
                onClick = { viewModel.resetPassword(token, password) },
            )
        }
    }
    // Set only by a failed request; OK clears the flag and keeps both typed fields, so the same
    // token and password can be sent again.
    if (uiState.showCommonError) {
        PelneTroAlert(
            title = stringResource(R.string.connect_error_title),
            text = stringResource(R.string.Generic_Uh_Oh_Try_again_or_contact_support),
            primaryText = stringResource(R.string.dialog_positive_button_ok),
            onPrimaryClick = viewModel::dismissCommonError,
        )
    }
    if (uiState.isProcessing) PelneTroProgressSpinnerModal()
}
