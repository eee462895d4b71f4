/*
 * Shows a screen that asks for the current password, submits it through a view model and reacts to
 * the model's one-off events. VerifyPasswordScreen connects the view model to
 * VerifyPasswordContent. It reads uiState to show the loading spinner and the error dialog. It
 * also collects eventFlow to either pass a success token to the caller or show and reset the error
 * banner. VerifyPasswordContent only draws what its parameters give it, so the preview can run it
 * with default values. The password text lives in the model's passwordState, which the input field
 * edits in place, and submitting calls validatePassword with no arguments.
 */
package com.brabefen.luna.ui.settings.user.password

import android.app.Activity
import android.view.View
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.userSetting.UserSettingAnalytic
import com.brabefen.luna.analytics.userSetting.model.InputCurrentPasswordPageEvents
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.password.viewmodel.VerifyPasswordEvent
import com.brabefen.luna.ui.settings.user.password.viewmodel.VerifyPasswordUiState
import com.brabefen.luna.ui.settings.user.password.viewmodel.VerifyPasswordViewModel
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * This is verify password screen,
 * it asks for the current password before going to the next step.
 */
@Composable
fun VerifyPasswordScreen(
    model: VerifyPasswordViewModel = hiltViewModel(),
    onBackClick: () -> Unit = doNothing0,
    onVerifyPasswordSuccess: (verify_step: String) -> Unit
) {
    val focusManager = LocalFocusManager.current
    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the event-collecting coroutine below.
    val bannerMessageError = stringResource(id = R.string.verify_password_error_message)

    // The view is needed both for its window's insets controller and for isInEditMode, which is
    // true in previews.
    val view: View = LocalView.current
    val bannerState = rememberPelneTroBannerState(
        bannerType = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(backgroundColor = MainTheme.colors.backgroundPrimary)
    )

    // Collection pauses while the lifecycle is below STARTED, so the spinner and dialog flags only
    // update while the screen is visible.
    val verifyPasswordUiState by model.uiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so the collector starts once when the screen enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        model.eventFlow.collect {
            when (it) {
                is VerifyPasswordEvent.VerifyVerifyPasswordSuccess -> {
                    // The token goes to the caller, which receives it as its verify_step argument.
                    onVerifyPasswordSuccess(it.stepToken)
                }

                is VerifyPasswordEvent.UpdateBannerStatus -> {
                    // A false flag restores dark status-bar icons and moves focus down, and a true
                    // flag shows the error banner.
                    if (!it.isBannerShown) {
                        // In previews the view's context is not an Activity, so the cast and the
                        // window access are skipped there.
                        if (!view.isInEditMode) {
                            val window = (view.context as Activity).window
                            WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = true
                            focusManager.moveFocus(FocusDirection.Down)
                        }
                    } else {
                        // Focus is cleared from the password field before the negative banner
                        // appears.
                        focusManager.clearFocus()
                        bannerState.show(
                            message = bannerMessageError,
                            type = BannerType.NEGATIVE_BANNER,
                            dismissable = true
                        )
                        // This analytics event is only logged when the banner is actually shown,
                        // not when it is reset.
                        UserSettingAnalytic.log(InputCurrentPasswordPageEvents.WrongCurrentPasswordErrorMessage)
                    }
                }
            }
        }
    }

    // Arguments are positional and follow the parameter order: uiState, bannerState,
    // passwordState, onBackClick, onBannerDismiss, onSubmitClick, onErrorDismiss.
    VerifyPasswordContent(
        verifyPasswordUiState,
        bannerState,
        model.passwordState,
        onBackClick,
        {
            // The scaffold has already hidden the banner before this runs, and this line only
            // resets the model's banner flag.
            model.bannerState = false
            UserSettingAnalytic.log(InputCurrentPasswordPageEvents.WrongCurrentPasswordErrorMessageDismiss)
        },
        model::validatePassword,
        model::onDismissErrorDialog,
    )
}

/**
 * Lays out the password form, a loading overlay and an error dialog, with all behaviour supplied
 * by the caller through callbacks.
 */
@Composable
fun VerifyPasswordContent(
    uiState: VerifyPasswordUiState,
    bannerState: BannerState,
    passwordState: MutableState<String> = mutableStateOf(""),
    onBackClick: () -> Unit = doNothing0,
    onBannerDismiss: () -> Unit = doNothing0,
    onSubmitClick: () -> Unit = doNothing0,
    onErrorDismiss: () -> Unit = doNothing0,
) {
    val dimensions = MainTheme.dimens
    // The system back gesture calls the same callback as the top-bar arrow, but only the arrow
    // logs the UserClickBack event.
    BackHandler {
        onBackClick()
    }

    // The dismiss handler hides the banner first and then notifies the caller through
    // onBannerDismiss.
    PelneTroBannerScaffold(
        bannerState = bannerState,
        dismissable = true,
        onDismissBanner = {
            bannerState.hide()
            onBannerDismiss()
        },
        topBar = {
            PelneTroCenterAlignedTopBar(
                title = stringResource(R.string.nav_verify_password),
                navigationIcon = Icons.ARROW_LEFT.resId,
                onNavigationClick = {
                    UserSettingAnalytic.log(InputCurrentPasswordPageEvents.UserClickBack)
                    onBackClick()
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .consumeWindowInsets(innerPadding)
                .safeDrawingPadding()
                .padding(horizontal = dimensions.spacing16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            // The consumeWindowInsets call above stops safeDrawingPadding from adding insets that
            // the scaffold's innerPadding already covers.
            PelneTroParagraphMediumText(
                text = stringResource(R.string.verify_password_message),
                color = MainTheme.colors.contentSecondary
            )

            PelneTroVerticalSpacer16()

            PelneTroPasswordInputField(
                text = passwordState.value,
                onTextChange = { passwordState.value = it },
                labelText = stringResource(R.string.verify_password_hint),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password,
                )
            )

            // The weighted spacer takes all spare height, which pushes the submit button to the
            // bottom of the column.
            Spacer(modifier = Modifier.weight(1f))

            // The button is disabled while the field is empty, so this path never submits an empty
            // password.
            PelneTroPrimaryButton(
                text = stringResource(R.string.global_button_submit),
                enabled = passwordState.value.isNotEmpty(),
            ) {
                UserSettingAnalytic.log(InputCurrentPasswordPageEvents.UserClickSubmit)
                onSubmitClick()
            }

            PelneTroVerticalSpacer16()
        }
    }
    // The spinner and the alert are drawn after the scaffold, so they appear on top of the whole
    // screen.
    if (uiState.isLoadingShow) {
        PelneTroProgressSpinnerModal(
            title = stringResource(R.string.global_title_loader)
        )
    }

    if (uiState.isShowCommonErrorDialog) {
        // Pressing OK calls onErrorDismiss, which the screen wires to the model's
        // onDismissErrorDialog.
        PelneTroAlert(
            message = stringResource(R.string.global_generic_error),
            description = stringResource(R.string.errors_try_again_text),
            primaryActionLabel = stringResource(R.string.global_button_ok),
            onPrimaryActionClick = onErrorDismiss,
        )
    }
}


/**
 * Uses a default VerifyPasswordUiState and an empty password, so the preview shows the form with
 * the submit button disabled and no spinner or dialog.
 */
@Preview
@Composable
fun VerifyPasswordContentPreview() {
    MainTheme {
        VerifyPasswordContent(
            uiState = VerifyPasswordUiState(),
            bannerState = rememberPelneTroBannerState(
                bannerType = BannerType.NEGATIVE_BANNER,
                config = BannerConfig.defaults(backgroundColor = MainTheme.colors.backgroundPrimary)
            )
        )
    }
}
