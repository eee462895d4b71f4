/*
 * Drives the screen for creating a new password. CreateNewPasswordScreen connects an
 * UpdatePasswordViewModel to the stateless CreateNewPasswordContent, which draws two password
 * fields, a submit button and overlay alerts from the UpdatePasswordUiState it receives. The field
 * text lives in the view model's MutableState objects, and user actions go back up as callbacks
 * into the view model. One-off results from the view model's event flow take a separate path: a
 * PasswordEventCollector shows banners on the shared BannerState and calls onCreateSuccess or
 * onFinish. When a banner is dismissed, focus returns to the field in error before the view model
 * is told.
 */
package com.brabefen.luna.ui.settings.user.password

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.userSetting.UserSettingAnalytic
import com.brabefen.luna.analytics.userSetting.model.CreatePasswordPageEvents
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordUiState
import com.brabefen.luna.ui.settings.user.password.viewmodel.UpdatePasswordViewModel
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun CreateNewPasswordScreen(
    viewModel: UpdatePasswordViewModel,
    onFinish: () -> Unit = doNothing0,
    onCreateSuccess: () -> Unit = doNothing0
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes with the latest value when it returns.
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // NEGATIVE_BANNER is only the type this state is created with, because every show call in
    // PasswordEventCollector passes its own bannerType. That is why the success message still
    // appears as a positive banner.
    val bannerState = rememberPelneTroBannerState(type = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(backgroundColor = MainTheme.colors.backgroundPrimary)
    )

    // The strings are resolved here during composition because stringResource is composable and
    // cannot be called from the collector's suspend code.
    val onCreateSuccessText = stringResource(R.string.toast_message_create_password_success)
    val onPasswordInvalidText = stringResource(R.string.toast_message_password_not_in_right_format)
    val onPasswordNotMatchText = stringResource(R.string.toast_message_password_does_not_match)

    // Keyed on Unit, so collection starts once when the screen enters composition and is cancelled
    // when it leaves. It is not restarted on recomposition, so the collector keeps the onFinish
    // and onCreateSuccess lambdas from the first composition.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collect(PasswordEventCollector(
            collectorState = bannerState,
            successMessage = onCreateSuccessText,
            passwordInvalidMessage = onPasswordInvalidText,
            passwordMismatchMessage = onPasswordNotMatchText,
            onCreateSuccess = onCreateSuccess,
            onFinish = onFinish
        ))
    }

    // The method references are wrapped in remember(viewModel), so each recomposition passes the
    // same lambda instances until the view model itself changes.
    CreateNewPasswordContent(
        uiState = state,
        bannerState = bannerState,
        passwordState = viewModel.passwordState,
        confirmPasswordState = viewModel.confirmPasswordState,
        onPasswordChanged = remember(viewModel) { viewModel::onPasswordChanged },
        onConfirmPasswordChanged = remember(viewModel) { viewModel::onConfirmPasswordChanged },
        enableSubmitButton = state.isEnableSubmitButton,
        onBack = remember(viewModel) { viewModel::onBackPressed },
        onSubmit = remember(viewModel) { viewModel::onUpdatePassword },
        onErrorAlertDismiss = remember(viewModel) { viewModel::onDismissErrorAlert },
        onBannerDismiss = remember(viewModel) { viewModel::onBannerDismiss },
        onActionQuitDialog = { isPositive->
            viewModel.dismissQuitDialog()
            if(isPositive){
                // The quit dialog is dismissed for both answers; only the positive answer leaves
                // the screen through onFinish.
                onFinish()
            } }
    )
}

/**
 * Renders the form only from its parameters. The field text is read from passwordState and
 * confirmPasswordState and changed only through the two change callbacks, so the caller owns the
 * text and the validation.
 */
@Composable
fun CreateNewPasswordContent(
    uiState: UpdatePasswordUiState,
    bannerState: BannerState,
    passwordState: MutableState<String> = mutableStateOf(""),
    confirmPasswordState: MutableState<String> = mutableStateOf(""),
    onPasswordChanged: (String) -> Unit,
    onConfirmPasswordChanged: (String) -> Unit,
    enableSubmitButton: Boolean = false,
    onBack: () -> Unit = doNothing0,
    onSubmit: () -> Unit = doNothing0,
    onErrorAlertDismiss: () -> Unit = doNothing0,
    onBannerDismiss: () -> Unit = doNothing0,
    onActionQuitDialog: (isPositive: Boolean) -> Unit
) {
    val spacing = MainTheme.dimens
    val focusManager = LocalFocusManager.current
    // The FocusRequesters are remembered so the same instances stay attached to the fields across
    // recompositions. The banner's dismiss handler uses them to move focus back to a field.
    val passwordFocusRequester = remember { FocusRequester() }
    val passwordConfirmFocusRequester = remember { FocusRequester() }

    // Example: while the quit dialog is open, this is false, so neither system back nor the
    // top-bar arrow calls onBack. The same holds while either field shows an error.
    val allErrorsHidden = !uiState.isShowQuitDialog && !uiState.isPasswordShowError && !uiState.isConfirmPasswordShowError
    // Back only leaves the screen while no quit dialog or field error is shown
    BackHandler { if (allErrorsHidden) onBack() }

    PelneTroBannerScaffold(
        bannerState = bannerState,
        stuckToTop = true,
        onDismiss = { bannerType ->
            bannerState.hide()
            if(uiState.isPasswordShowError && uiState.isConfirmPasswordShowError){
                // When both fields are flagged, the case is treated as a mismatch: focus moves to
                // the confirm field. When only the first field is flagged, it is treated as a
                // format error and focuses that field. With neither flag set, nothing is logged
                // and focus stays where it is. onBannerDismiss runs in all three cases, after the
                // banner has been hidden.
                UserSettingAnalytic.log(CreatePasswordPageEvents.PasswordNotMatchErrorMessageDismiss)
                passwordConfirmFocusRequester.requestFocus()
            }else if (uiState.isPasswordShowError) {
                UserSettingAnalytic.log(CreatePasswordPageEvents.WrongPasswordFormatErrorMessageDismiss)
                passwordFocusRequester.requestFocus()
            }
            onBannerDismiss()
        },
        topBar = {
            PelneTroCenterAlignedTopBar(
                stringResource(id = R.string.title_password_create),
                Icons.ARROW_LEFT.resId
            ) {
                // Unlike system back, the arrow logs UserClickBack on every tap, even when onBack
                // is suppressed.
                if(allErrorsHidden) onBack()
                UserSettingAnalytic.log(CreatePasswordPageEvents.UserClickBack)
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .padding(
                    horizontal = spacing.spacing16
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroVerticalSpacer16()
            PelneTroParagraphMediumText(
                text = stringResource(id = R.string.create_password_title),
                color = MainTheme.colors.contentSecondary,
            )
            PelneTroVerticalSpacer12()
            // Both fields use the password keyboard with autocorrect off. Each is bound to its own
            // FocusRequester so the banner's dismiss handler can focus it again.
            PelneTroPasswordInputField(
                state = passwordState.value,
                modifier = Modifier.focusRequester(passwordFocusRequester),
                onValueChange = onPasswordChanged,
                label = stringResource(id = R.string.common_input_label_password),
                isError = uiState.isPasswordShowError,
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false
                )
            )
            PelneTroVerticalSpacer16()
            PelneTroPasswordInputField(
                state = confirmPasswordState.value,
                modifier = Modifier.focusRequester(passwordConfirmFocusRequester),
                onValueChange = onConfirmPasswordChanged,
                label = stringResource(id = R.string.common_input_label_confirm_password),
                isError = uiState.isConfirmPasswordShowError,
                keyboardOptions = KeyboardOptions.Default.copy(
                    keyboardType = KeyboardType.Password,
                    autoCorrectEnabled = false
                )
            )
            PelneTroVerticalSpacer16()
            // The description paragraph appears only while uiState asks for it, so the space it
            // takes can come and go.
            if (uiState.isShowDescription) {
                PelneTroParagraphSmallText(text = stringResource(id = R.string.password_change_description))
            }
            // The weighted spacer takes whatever height the other children leave in the Column,
            // which pushes the submit button to the bottom.
            Spacer(modifier = Modifier.weight(1f))
            // Clearing focus before onSubmit hides the keyboard. The submit analytic is logged
            // after the submit call returns.
            PelneTroPrimaryButton(
                text = stringResource(id = 2132087283),
                enabled = enableSubmitButton,
                onClick = {
                    focusManager.clearFocus()
                    onSubmit()
                    UserSettingAnalytic.log(CreatePasswordPageEvents.UserClickSubmit)
                }
            )
            PelneTroVerticalSpacer16()
        }
    }
    // Each overlay below is driven by its own uiState flag, and nothing here stops several from
    // showing at once, for example the spinner together with the error alert.
    if (uiState.isShowCommonErrorAlert) {
        PelneTroAlert(
            title = stringResource(R.string.common_error_oops_something_wrong),
            message = stringResource(R.string.common_error_something_wrong_more_about_backend_error),
            positiveText = stringResource(R.string.common_ok_button_label),
            onPositiveClick = onErrorAlertDismiss
        )
    }
    if (uiState.isLoadingShow) {
        PelneTroProgressSpinnerModal(stringResource(R.string.common_loading_label))
    }
    // Both buttons go through onActionQuitDialog with a Boolean. In CreateNewPasswordScreen, that
    // call dismisses the dialog and finishes only on true.
    if (uiState.isShowQuitDialog) {
        PelneTroAlert(
            title = stringResource(R.string.exit_button_label),
            message = stringResource(R.string.common_discard_changes),
            positiveText = stringResource(R.string.exit_button_label),
            negativeText = stringResource(R.string.common_cancel_button_label),
            onNegativeClick = { onActionQuitDialog(false)},
            onPositiveClick = { onActionQuitDialog(true) },
            )
    }

}


@Preview
@Composable
fun CreateNewPasswordContentPreview() {
    MainTheme {
    }
}
