/*
 * Draws the e-mail form from the view model's single state and turns the state's outcome flags
 * into the caller's callbacks. Typing goes to onEmailChange and the button to submit. The view
 * model then moves the state through loading to saved or error, and this screen reacts to those
 * state changes rather than to the calls themselves.
 */
package com.brabefen.luna.ui.setup.lock.completed.information

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.utils.Error
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Asks a user without a known e-mail address for one after the lock setup: a stored address ends the setup
 * ([onSuccess]), a failed call hands its error on ([onError]); back leaves without one.
 */
@Composable
fun SetupCompletedInformationScreen(
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onError: (Error) -> Unit,
    viewModel: SetupCompletedInformationViewModel = hiltViewModel(),
) {
    // Collected only while the lifecycle is at least STARTED, so an outcome reached in the
    // background is acted on when the screen returns.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Reruns whenever isSaved or error changes, and saved takes precedence over error. Clearing
    // the error before onError makes the effect run again with error null, which matches neither
    // branch, so one error is reported once.
    LaunchedEffect(state.isSaved, state.error) {
        // Copied to a local so it can be smart-cast to non-null below.
        val error = state.error
        when {
            state.isSaved -> onSuccess()
            error != null -> {
                viewModel.onErrorShown()
                onError(error)
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        PelneTroTopBar(
            title = stringResource(R.string.setting_update_email_top_bar),
            navIcon = Icons.ARROW_LEFT.resId,
            onNavClick = onBack,
        )
        // weight(1f) fills the height under the top bar, and the Spacer's weight inside it pushes
        // the button to the bottom.
        Column(modifier = Modifier.padding(MainTheme.dimens.spacing16).weight(1f)) {
            PelneTroParagraphMediumText(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.setting_update_email_description),
            )
            PelneTroVerticalSpacer16()
            PelneTroInputField(
                value = state.email,
                hint = stringResource(R.string.setting_update_email_new_email_label),
                onValueChange = viewModel::onEmailChange,
                isError = state.isInvalid,
            )
            if (state.isInvalid) {
                PelneTroParagraphMediumText(text = stringResource(R.string.error_invalid_email), color = MainTheme.colors.contentNegative)
            }
            Spacer(modifier = Modifier.weight(1f))
            // Enabled for any non-blank text. The format is only checked in submit, on the trimmed
            // text.
            PelneTroPrimaryButton(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.setting_update_email_continue_button_text),
                enabled = state.email.isNotBlank(),
                onClick = viewModel::submit,
            )
        }
    }

    // Drawn after the form, so the modal spinner covers it while the form stays composed beneath.
    if (state.isLoading) {
        PelneTroProgressSpinnerModal(text = stringResource(R.string.setting_update_email_loading_message))
    }
}
