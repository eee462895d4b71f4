/*
 * Renders the naming form from the view model's view state and sends each edit and the save back
 * to it. Typing goes to onRenameCredential, whose resulting state fills the field, its error line
 * and the save button. The save sends the trimmed name, and a RenameCredentialSuccess result
 * resets the view model and calls onCredentialNameAdded. On the edit screen, the first composition
 * asks the view model for the starting name.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.ui.common.model.NameErrorType
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.RegistrationOnFinishViewModel
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.RegistrationOnFinishViewModel.ViewState
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * Names a credential of the user: the name field, checked by [RegistrationOnFinishViewModel.onRenameCredential] as it is
 * typed, and a save button. On the screen that follows a registration ([isEditCredentialScreen]) the field starts with
 * the name the cloud gave the new credential and the save names it (create); elsewhere the save is a rename.
 */
@Composable
fun CredentialNamingScreen(
    viewModel: RegistrationOnFinishViewModel,
    type: CredentialType,
    isEditCredentialScreen: Boolean,
    onCredentialNameAdded: () -> Unit,
    statusBarColor: Int
) {
    val result by viewModel.viewState.collectAsStateWithLifecycle()
    // Keyed on Unit, so it runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        if (isEditCredentialScreen) viewModel.initCredentialName()
    }
    // Keyed on result, so it runs again for each new view state; the reset comes before the
    // callback that leaves the screen.
    LaunchedEffect(result) {
        if ((result as? ViewModelResult.Success)?.value is ViewState.RenameCredentialSuccess) {
            viewModel.reset()
            onCredentialNameAdded()
        }
    }
    // Any result other than a successful RenameCredentialState renders with a default
    // RenameCredentialState: Processing, Failure, RenameCredentialSuccess, or a Success holding
    // another state.
    val state = (result as? ViewModelResult.Success)?.value as? ViewState.RenameCredentialState ?: ViewState.RenameCredentialState()
    MainTheme {
        Column(Modifier.fillMaxSize().background(MainTheme.colors.backgroundPrimary)) {
            PelneTroTopBar(title = credentialNameResource(type), containerColor = Color(statusBarColor))
            Column(Modifier.weight(1f).padding(MainTheme.dimens.spacing16)) {
                // The field shows only what the view model sends back; each keystroke is passed on
                // with checkEmpty = true.
                PelneTroNameInputWithHint(
                    modifier = Modifier.fillMaxWidth(),
                    value = state.credentialName,
                    onValueChange = { viewModel.onRenameCredential(it, checkEmpty = true) },
                    hint = stringResource(R.string.multi_cred_name_hint)
                )
                state.credentialNameErrorType?.let { error ->
                    PelneTroParagraphMediumText(text = stringResource(nameErrorText(error)), color = MainTheme.colors.contentNegative)
                }
                // Any Failure result adds the rename-failed text below the field, alongside any
                // name error.
                if (result is ViewModelResult.Failure) {
                    PelneTroParagraphMediumText(text = stringResource(R.string.multi_cred_error_renameFailed), color = MainTheme.colors.contentNegative)
                }
            }
            PelneTroButtonDock {
                // The button spins while the result is Processing. The save sends the trimmed
                // name, so "  Thumb " is saved as "Thumb", and isEditCredentialScreen tells the
                // view model which kind of save to make.
                PelneTroPrimaryButton(
                    text = stringResource(R.string.generic_save),
                    enabled = state.saveButtonEnable,
                    isLoading = result is ViewModelResult.Processing,
                    onClick = { viewModel.saveCredentialName(state.credentialName.trim(), isEditCredentialScreen) }
                )
            }
        }
    }
}

/**
 * Maps each NameErrorType to its message. The when has no else, so a new NameErrorType value stops
 * the build until it gets a message here.
 */
private fun nameErrorText(error: NameErrorType): Int = when (error) {
    NameErrorType.ALL_EMPTY_SPACE -> R.string.multi_cred_name_error_empty
    NameErrorType.EXCEED_LENGTH_LIMIT -> R.string.multi_cred_name_error_length
    NameErrorType.SPECIAL_CHARACTER -> R.string.multi_cred_name_error_special_character
    NameErrorType.EXCEED_LENGTH_LIMIT_AND_SPECIAL_CHARACTER -> R.string.multi_cred_name_error_length_and_special_character
}
