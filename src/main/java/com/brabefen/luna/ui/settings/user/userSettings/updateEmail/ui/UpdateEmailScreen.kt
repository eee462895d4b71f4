/*
 * Compose screen where the user types a new email address. UpdateEmailScreen collects the view
 * model's UI state and its one-shot event stream, and turns each event into focus changes, error
 * banners, analytics logs, a status-bar change or the onEmailValidated callback.
 * UpdateEmailContent receives only that state, the banner state and lambdas, and draws the top
 * bar, description, input field, continue button, loading spinner and error alert. The most recent
 * event is kept in remembered state, so that dismissing a banner logs analytics only for the
 * invalid-email case.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.userSetting.UserSettingAnalytic
import com.brabefen.luna.analytics.userSetting.model.UpdateEmailPageEvents
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailEventFlow
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailUIState
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailViewModel
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun UpdateEmailScreen(
    viewModel: UpdateEmailViewModel,
    onBack: () -> Unit,
    onEmailValidated: (String, String, Boolean) -> Unit = { _, _, _ -> },
) {
    // Collection pauses while the lifecycle is below STARTED, so the state is not updated in the
    // background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // Both messages are resolved here because stringResource is composable and cannot be called
    // inside the LaunchedEffect coroutine below.
    val invalidMessage = stringResource(R.string.settings_incorrect_email_message)
    val maxAttemptMessage = stringResource(R.string.setting_multiple_attempt_exception)
    val view = LocalView.current

    val bannerState = rememberPelneTroBannerState(
        type = BannerType.NEGATIVE_BANNER,
        bannerConfig = BannerConfig.defaults(
            color = MainTheme.colors.backgroundPrimary
        )
    )

    // Holds the last event received from the flow; the banner-dismiss lambda reads it to know
    // which banner was showing.
    val eventFlowState = remember {
        mutableStateOf<UpdateEmailEventFlow?>(null)
    }

    // Keyed on Unit, so the collector starts once when the screen enters composition, survives
    // recomposition and is cancelled when the screen leaves. The focus manager, banner state and
    // callback it uses are the ones captured at that first composition.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collect { newEvent ->
            eventFlowState.value = newEvent
            when (newEvent) {
                is UpdateEmailEventFlow.HideKeyboard -> {
                    focusManager.clearFocus()
                }
                is UpdateEmailEventFlow.EmailValidateSuccess -> {
                    // In layout previews the view's context is not an Activity, so the cast on the
                    // next line would fail; edit mode skips the status-bar change.
                    if (!view.isInEditMode) {
                        // Switching the status bar to light appearance gives dark icons before the
                        // callback navigates on.
                        val window = (view.context as Activity).window
                        WindowCompat.getInsetsController(window, view)
                            .isAppearanceLightStatusBars = true
                    }
                    // Arguments follow the callback's order: step token, then the validated email,
                    // then the recaptcha flag.
                    onEmailValidated(
                        newEvent.stepToken,
                        newEvent.emailValidated,
                        newEvent.useRecaptcha
                    )
                }
                is UpdateEmailEventFlow.OnEmailInvalid -> {
                    // Only the wrong-format case is logged; the max-attempt branch logs nothing.
                    UserSettingAnalytic.log(UpdateEmailPageEvents.WrongEmailFormatErrorMessage)
                    // Focus is dropped from the input field before the banner appears;
                    // onDismissRequest later gives it back.
                    focusManager.clearFocus()
                    // With autoClose set, the banner closes on its own as well as through
                    // onDismissRequest.
                    bannerState.showBanner(
                        message = invalidMessage,
                        bannerType = BannerType.NEGATIVE_BANNER,
                        autoClose = true
                    )
                }
                is UpdateEmailEventFlow.OnReachMaxAttempt -> {
                    // Handled like the invalid case, with a different message and no analytics.
                    focusManager.clearFocus()
                    bannerState.showBanner(
                        message = maxAttemptMessage,
                        bannerType = BannerType.NEGATIVE_BANNER,
                        autoClose = true
                    )
                }
            }
        }
    }

    // Function references hand the view model's actions straight to the content, which never sees
    // the view model itself.
    UpdateEmailContent(
        uiState = uiState,
        bannerState = bannerState,
        onBack = onBack,
        onSubmit = viewModel::submitEmail,
        onEmailInput = viewModel::onInputEmail,
        onHideCommonError = viewModel::hideCommonErrorDialog,
        onBannerDismiss = {
            when (eventFlowState.value) {
                is UpdateEmailEventFlow.OnEmailInvalid -> {
                    // Runs only when the last event was OnEmailInvalid. For example, dismissing
                    // the banner after OnReachMaxAttempt falls to the else branch and logs
                    // nothing.
                    UserSettingAnalytic.log(UpdateEmailPageEvents.WrongEmailFormatErrorMessageDismiss)
                }
                else -> {}
            }
        }
    )
}

@Composable
fun UpdateEmailContent(
    uiState: UpdateEmailUIState,
    bannerState: BannerState,
    onBack: () -> Unit,
    onSubmit: () -> Unit,
    onEmailInput: (String) -> Unit = {},
    onHideCommonError: () -> Unit,
    onBannerDismiss: () -> Unit,
) {
    // Remembered so the same requester stays attached to the input field across recompositions.
    val focusRequester = remember { FocusRequester() }
    // May be null, hence the safe calls on every show().
    val keyboardController = LocalSoftwareKeyboardController.current

    // Back is ignored while the banner or the error dialog is visible
    BackHandler {
        // Back is only forwarded when both the banner and the error dialog are hidden.
        if (bannerState.isShowing.not() && !uiState.isShowCommonError) {
            onBack()
        }
    }

    LaunchedEffect(uiState.email) {
        if (uiState.email.isNullOrEmpty()) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Surface {
        // On dismiss the callback runs first, while eventFlowState still names the shown banner.
        // Then the banner hides, and focus and keyboard return so the user can correct the
        // address.
        PelneTroBannerScaffold(
            modifier = Modifier.safeDrawingPadding(),
            bannerState = bannerState,
            showUndoBanner = true,
            onDismissRequest = {
                onBannerDismiss()
                bannerState.hide()
                focusRequester.requestFocus()
                keyboardController?.show()
            },
            topBar = {
                PelneTroCenterAlignedTopBar(
                    pageTitle = stringResource(id = R.string.setting_update_email_top_bar),
                    navigationActionIconId = Icons.ARROW_LEFT.resId,
                    onBackPressed = {
                        UserSettingAnalytic.log(UpdateEmailPageEvents.UserClickBack)
                        onBack()
                    }
                )
            },
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing4,
                        bottom = 0.dp
                    )
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The description depends on whether a current email exists, not on what has been
                // typed into newEmail.
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth(),
                    text = if (uiState.email.isNullOrEmpty()) {
                        stringResource(R.string.setting_update_email_description2)
                    } else {
                        stringResource(R.string.setting_update_email_description)
                    },
                    color = MainTheme.colors.contentSecondary
                )

                PelneTroVerticalSpacer16()

                // The field raises the keyboard whenever it gains focus. A null newEmail is shown
                // as empty text, and isError stays false because errors appear only as banners.
                PelneTroInputField(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .onFocusChanged { focusState ->
                            if (focusState.isFocused) {
                                keyboardController?.show()
                            }
                        },
                    value = uiState.newEmail ?: "",
                    hint = stringResource(id = R.string.setting_update_email_new_email_label),
                    onValueChange = { value -> onEmailInput(value) },
                    isError = false
                )

                // The weighted spacer takes up the free height in the Column and pushes the button
                // to the bottom.
                Spacer(modifier = Modifier.weight(1f))

                // Enabling follows isEnableSubmitButton from the state. The click is logged before
                // onSubmit runs.
                PelneTroPrimaryButton(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = MainTheme.dimens.spacing16),
                    text = stringResource(R.string.setting_update_email_continue_button_text),
                    enabled = uiState.isEnableSubmitButton,
                    onClick = {
                        UserSettingAnalytic.log(UpdateEmailPageEvents.UserClickContinue)
                        onSubmit()
                    }
                )
            }
        }
    }

    // Drawn after the Surface, so the spinner modal sits over the content while isLoadingShow is
    // true.
    if (uiState.isLoadingShow) {
        PelneTroProgressSpinnerModal(
            message = stringResource(id = R.string.setting_update_email_loading_message)
        )
    }

    if (uiState.isShowCommonError) {
        // The alert cannot be closed by back press or an outside tap; only its button closes it,
        // through onHideCommonError. The BackHandler above also ignores back while it is shown.
        PelneTroAlert(
            title = stringResource(id = R.string.common_error_title),
            message = stringResource(id = R.string.setting_update_email_common_error_description),
            positiveButtonText = stringResource(id = R.string.setting_update_email_common_error_button),
            onDismiss = onHideCommonError,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    }
}
