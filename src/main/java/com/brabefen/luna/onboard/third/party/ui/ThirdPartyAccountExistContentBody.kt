/*
 * Builds the screen shown when no existing account is found. A ConstraintLayout pins a message
 * with optional WeChat and Google sign-in entries to the top and a back-home button to the bottom.
 * Overlays follow: a loading spinner, three alerts each driven by its own uiState flag, and an
 * error banner. Each alert also reports onAlertShown(false) while it is on screen. All actions
 * flow out through the lambda parameters; the composable holds no state of its own.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R

import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistUiState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

/**
 * guideOffset is read as a dp value and used as both the top margin of the message column and the
 * bottom margin of the back-home button, so one value moves both sections inward together.
 */
@Composable
private fun ThirdPartyAccountExistContentBody(
    it: PaddingValues,
    showLoading: Boolean,
    uiState: ThirdPartyAccountExistUiState,
    onAlertShown: (Boolean) -> Unit,
    onAttemptsDismiss: () -> Unit,
    onCommonErrorDismiss: () -> Unit,
    onFrequentDismiss: () -> Unit,
    bannerState: BannerState,
    bannerMessage: String,
    guideOffset: Float,
    onBackToHome: () -> Unit,
    onWeChatClick: () -> Unit,
    onGoogleClick: () -> Unit
) {
    ConstraintLayout(
        Modifier
            .padding(MainTheme.dimens.spacing16)
            .fillMaxSize()
    ) {
        // Two references: topSection is linked to the parent top and bottomSection to the parent
        // bottom. With guideOffset = 40f, the column starts 40.dp below the top and the button
        // ends 40.dp above the bottom, inside the 16-spacing padding.
        val (topSection, bottomSection) = createRefs()
        Column(
            modifier = Modifier.constrainAs(topSection) { top.linkTo(parent.top, margin = guideOffset.dp) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroParagraphMediumText(text = stringResource(id = R.string.all_no_existing_account_wechat_message))
            PelneTroVerticalSpacer28()
            // The spacer sits inside this branch, so no gap is left when WeChat is not installed.
            if (uiState.isWechatInstalled) {
                ThirdPartyDocker(
                    logo = Logos.WX_LOGO,
                    onClick = { onWeChatClick() }
                )
                PelneTroVerticalSpacer16()
            }
            // The Google entry is checked on its own. If neither flag is set, only the message is
            // shown.
            if (uiState.isSupportGoogleLogin) {
                ThirdPartyDocker(
                    logo = Logos.GOOGLE_LOGO,
                    onClick = { onGoogleClick() }
                )
            }
        }
        PelneTroTertiaryButton(
            modifier = Modifier
                .constrainAs(bottomSection) { bottom.linkTo(parent.bottom, margin = guideOffset.dp) }
                .fillMaxWidth(),
            label = stringResource(id = R.string.all_back_home)
        ) {
            onBackToHome()
        }
    }

    // Loading Block
    if (showLoading) {
        // This is emitted after the layout, so the modal spinner draws above the content.
        PelneTroProgressSpinnerModal(stringResource(id = R.string.all_in_progress_modal))
    }
    // Attempts reach limit
    if (uiState.isShowAttemptsReachLimit) {
        // This runs during composition, so it fires on every recomposition while the flag is true,
        // not once. The callback must tolerate repeated calls.
        onAlertShown(false)
        // Back press and outside taps are disabled, so the OK action (onAttemptsDismiss) is the
        // only way to act on this alert.
        PelneTroAlert(
            title = stringResource(id = R.string.all_feedback_required_action),
            message = stringResource(id = R.string.ob3_pwd_limit).replace("\n", " "),
            primaryActionLabel = stringResource(id = R.string.all_ok),
            primaryAction = onAttemptsDismiss,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    }
    // Exception
    if (uiState.showCommonError) {
        onAlertShown(false)
        PelneTroAlert(
            title = stringResource(id = R.string.all_error),
            message = stringResource(id = R.string.ob3_code_no_result_message),
            primaryActionLabel = stringResource(id = R.string.all_ok),
            primaryAction = onCommonErrorDismiss,
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    }

    // Frequent Operation.
    if (uiState.isShowFrequentOperation) {
        onAlertShown(false)
        // Unlike the two alerts above, this one leaves the back-press and outside-tap dismissal
        // flags at the component's defaults.
        PelneTroAlert(
            title = stringResource(id = R.string.all_feedback_required_action),
            message = stringResource(id = R.string.all_code_limit).replace("\n", " "),
            primaryActionLabel = stringResource(id = R.string.all_ok),
            primaryAction = onFrequentDismiss
        )
    }

    if (uiState.unableAuthenticate) {
        // Requested once each time unableAuthenticate becomes true, not on every recomposition.
        LaunchedEffect(Unit) {
            // The Unit key means a new bannerMessage arriving while unableAuthenticate stays true
            // does not show the banner again.
            bannerState.showBanner(
                message = bannerMessage,
                type = BannerType.NEGATIVE_BANNER,
                dismissible = true
            )
        }
    }
}
