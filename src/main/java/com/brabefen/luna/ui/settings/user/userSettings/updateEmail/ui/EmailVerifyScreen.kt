/*
 * Draws the code-entry step of the email change from VerifyEmailViewModel's uiState and reacts to
 * its one-shot events. Each box's input goes to appendOtpElement. When the digit list changes, an
 * effect sends the code once every box is filled or puts focus back on an emptied first box.
 * Failure events clear the focus and raise the negative banner; clicking the banner hides it and
 * empties the boxes. The back key, the top bar arrow and the quit alert all go through
 * showQuitDialog and dismissQuitDialog, and confirming finishes the hosting activity.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.ui

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.onboard.common.OnboardVerifyInputField
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.VerifyEmailEvent
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.VerifyEmailViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The code sent to the new email: one box per digit, checked once every box is filled. A right
 * code hands the address to [onVerifySuccess]; a wrong one shows a banner and empties the boxes.
 * Leaving asks first, and ends the whole email change.
 */
@Composable
fun EmailVerifyScreen(
    viewModel: VerifyEmailViewModel,
    onVerifySuccess: (String) -> Unit,
) {
    // Collection pauses while the lifecycle is below started and resumes with the latest state.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val focusManager = LocalFocusManager.current
    // A safe cast. When the context is not an Activity this is null, and confirming the quit alert
    // only closes it.
    val activity = LocalContext.current as? Activity
    // Read here because the event collector below runs in a coroutine, where stringResource cannot
    // be called.
    val incorrectCode = stringResource(R.string.incorrect_code)
    val tooManyRequests = stringResource(R.string.OTP_Verification_Too_Many_Requests_Body)
    val bannerState = rememberPelneTroBannerState(
        type = BannerType.NEGATIVE_BANNER,
        bannerConfig = BannerConfig.defaults(color = MainTheme.colors.backgroundPrimary)
    )
    // One requester per box, sized by OTP_LENGTH and kept across recompositions. otpElement must
    // not hold more entries than this, since each box indexes into the list.
    val focusRequesters = remember { List(VerifyEmailViewModel.OTP_LENGTH) { FocusRequester() } }

    // Keyed on Unit, so the collector starts once when the screen enters composition and is not
    // restarted by recomposition.
    LaunchedEffect(Unit) {
        viewModel.eventFlow.collect { event ->
            when (event) {
                is VerifyEmailEvent.EmailVerified -> onVerifySuccess(event.email)
                is VerifyEmailEvent.ShowBannerVerifyFail -> {
                    focusManager.clearFocus()
                    // The wrong-code banner can be dismissed; its click also empties the boxes
                    // through onBannerClick.
                    bannerState.showBanner(message = incorrectCode, bannerType = BannerType.NEGATIVE_BANNER, canDismiss = true)
                }
                is VerifyEmailEvent.ShowBannerReachAttempt -> {
                    focusManager.clearFocus()
                    // The attempt-limit banner is set to close by itself.
                    bannerState.showBanner(message = tooManyRequests, bannerType = BannerType.NEGATIVE_BANNER, autoClose = true)
                }
            }
        }
    }

    // Every box filled sends the code; an emptied first box takes the focus back.
    LaunchedEffect(uiState.otpElement) {
        // Keyed on the digit list, so it runs only when a box changes. For example, typing the
        // last digit into a six-box code fills every box and sends the code once, unless OTPValid
        // is already set.
        if (uiState.otpElement.all { it.isNotEmpty() } && !uiState.OTPValid) {
            viewModel.doValidate()
        } else if (uiState.otpElement.first().isEmpty() && uiState.showKeyboard) {
            focusRequesters.first().requestFocus()
        }
    }

    // Back is ignored while a banner shows or a check runs, so the quit alert never opens over
    // them.
    BackHandler {
        if (!bannerState.isShowing && !uiState.isLoading) viewModel.showQuitDialog()
    }

    Surface {
        PelneTroBannerScaffold(
            modifier = Modifier.safeDrawingPadding(),
            bannerState = bannerState,
            onBannerClick = { _ ->
                bannerState.hide()
                viewModel.resetOtpElement()
            },
            topBar = {
                PelneTroCenterAlignedTopBar(
                    title = stringResource(R.string.setting_verify_email_top_bar),
                    navigationIconRes = Icons.ARROW_LEFT.resId,
                    onNavigationClick = viewModel::showQuitDialog
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .padding(horizontal = MainTheme.dimens.spacing16)
                    .fillMaxWidth()
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(R.string.setting_verify_email_description),
                    color = MainTheme.colors.contentSecondary
                )
                PelneTroVerticalSpacer16()
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // One field per digit, with the cursor placed after the digit it holds.
                    uiState.otpElement.forEachIndexed { index, digit ->
                        OnboardVerifyInputField(
                            modifier = Modifier.focusRequester(focusRequesters[index]),
                            textFieldValue = TextFieldValue(digit, TextRange(digit.length)),
                            keypadOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            onValueChange = { value ->
                                viewModel.appendOtpElement(index, value)
                                if (value.isNotEmpty() && index + 1 < focusRequesters.size) {
                                    // Focus moves forward only after a non-empty entry. The last
                                    // box keeps focus, and clearing a box does not move focus
                                    // back.
                                    focusRequesters[index + 1].requestFocus()
                                }
                            }
                        )
                    }
                }
                PelneTroVerticalSpacer16()
                // Off while a check or a resend runs, so a second resend cannot start.
                PelneTroTertiaryButton(
                    text = stringResource(R.string.resend),
                    enabled = !uiState.isResendOTPLoading && !uiState.isLoading,
                    onClick = viewModel::resendSMS
                )
            }
        }
    }

    // Drawn after the scaffold, so the spinner covers the whole screen while a check or a resend
    // runs.
    if (uiState.isLoading || uiState.isResendOTPLoading) {
        PelneTroProgressSpinnerModal()
    }
    if (uiState.showQuitDialog) {
        // Confirming finishes the whole activity, which ends the email change rather than going
        // back to the email input step.
        PelneTroAlert(
            title = stringResource(R.string.OTP_Verification_Quit_Title),
            text = stringResource(R.string.OTP_Verification_Quit_Body),
            primaryText = stringResource(R.string.OTP_Verification_Quit),
            secondaryText = stringResource(R.string.cancel),
            onPrimaryClick = {
                viewModel.dismissQuitDialog()
                activity?.finish()
            },
            onSecondaryClick = viewModel::dismissQuitDialog,
            onDismiss = viewModel::dismissQuitDialog
        )
    }
    // Confirms that a new code was sent; both ways out clear the flag through
    // onDismissResendDialog.
    if (uiState.showResendMsgDialog) {
        PelneTroAlert(
            text = stringResource(R.string.setting_verify_email_code_resent),
            primaryText = stringResource(R.string.action_ok),
            onPrimaryClick = viewModel::onDismissResendDialog,
            onDismiss = viewModel::onDismissResendDialog
        )
    }
    // Both ways out clear the flag through onDismissErrorAlert.
    if (uiState.showNoNetworkError) {
        PelneTroAlert(
            title = stringResource(R.string.error_title_no_internet),
            text = stringResource(R.string.error_message_no_internet),
            primaryText = stringResource(R.string.action_ok),
            onPrimaryClick = viewModel::onDismissErrorAlert,
            onDismiss = viewModel::onDismissErrorAlert
        )
    }
}
