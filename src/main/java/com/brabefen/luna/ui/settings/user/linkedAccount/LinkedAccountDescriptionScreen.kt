/*
 * Shows a screen that describes a linked third-party login and offers two actions: create a
 * password or delink anyway. LinkedAccountDescriptionScreen collects the view model's uiState and
 * turns its current uiEvent into an alert, a progress spinner or a banner. It then draws
 * LinkedAccountDescriptionContent with the same bannerState, so the content's back handling can
 * see which banner is up. "Delink anyway" calls model.showConfirmDelink, and the confirm dialog's
 * confirm button logs a per-type event and calls model.delink. Dismissing a banner hides it, may
 * call onDelinkSuccess, and then clears the event through model.dismissDialog.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.linkedAccount.LinkAccountAnalytic
import com.brabefen.luna.analytics.linkedAccount.model.eventPage.CreatePasswordRecommendPageEvents
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.firstRun.thirdparty.model.toThirdPartyNameResId
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountDescriptionViewModel
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountUiEvent
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Draws the content without holding state: callers supply the banner state, the model and every
 * callback, so the preview can render it with the default no-op callbacks.
 */
@Composable
internal fun LinkedAccountDescriptionContent(
    bannerState: BannerState,
    linkedAccountModel: LinkedAccountModel,
    onBackClick: () -> Unit = doNothing0,
    onCreatePasswordClick: () -> Unit = doNothing0,
    onDelinkAnywayClick: () -> Unit = doNothing0,
    onBannerDismiss: ((BannerType) -> Unit)? = null
) {
    val dimens = MainTheme.dimens
    // Resolves the display name for the account's login type. It is used as both format arguments
    // of the description string below.
    val loginType: String = stringResource(linkedAccountModel.type.toThirdPartyNameResId())

    BackHandler {
        // Back is swallowed only while a negative banner is visible. For example, while the
        // failed-to-delink banner shows, back does nothing, but with the positive success banner
        // showing, onBackClick runs.
        if (bannerState.isShowing && bannerState.bannerType == BannerType.NEGATIVE_BANNER) {
            return@BackHandler
        }
        onBackClick()
    }

    // showBanner is passed as true every time, so whether a banner is visible depends only on
    // bannerState.
    PelneTroBannerScaffold(
        modifier = Modifier
            .windowInsetsPadding(WindowInsets.statusBars),
        bannerState = bannerState,
        showBanner = true,
        onBannerDismiss = onBannerDismiss,
        topBar = {
            PelneTroCenterAlignedTopBar(
                title = stringResource(R.string.pelnetro_settings),
                navigationIcon = Icons.ARROW_LEFT.resId,
                onNavigationClick = onBackClick
            )
        }
    ) {
        Column(
            modifier = Modifier.safeDrawingPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(
                text = stringResource(R.string.pelnetro_account_linked_account_description, loginType, loginType),
                modifier = Modifier.padding(vertical = dimens.spacing20, horizontal = dimens.spacing16),
                color = MainTheme.colors.contentSecondary
            )
            // The weighted spacer takes all leftover column height, which pushes the button dock
            // to the bottom of the screen under the description.
            Spacer(modifier = Modifier.weight(1f))
            // Each button logs its analytics event before calling its callback, so the click is
            // recorded even when the callback is the default doNothing0.
            PelneTroDoubleButtonDock(
                primaryButton = {
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.pelnetro_create_password),
                        onClick = {
                            LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.ClickCreatePassword)
                            onCreatePasswordClick()
                        }
                    )
                },
                secondaryButton = {
                    PelneTroTertiaryButton(
                        text = stringResource(R.string.pelnetro_delink_anyway),
                        onClick = {
                            LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.ClickDelinkAnyway)
                            onDelinkAnywayClick()
                       }
                    )
                },
            )
        }
    }
}

@Composable
@Preview
fun LinkedAccountDescriptionContentPreview() {
    // Renders with a negative banner state and a WECHAT account, leaving every callback at its
    // no-op default.
    LinkedAccountDescriptionContent(
        bannerState = rememberPelneTroBannerState(
            type = BannerType.NEGATIVE_BANNER,
            bannerConfig = BannerConfig.defaults(
                backgroundColor = MainTheme.colors.backgroundPrimary
            )
        ),
        linkedAccountModel = LinkedAccountModel(LoginType.WECHAT)
    )
}

/**
 * Connects the view model to the content. It maps the held uiEvent to overlays and passes
 * navigation out through onBackClick, onDelinkSuccess and onCreatePasswordClick.
 */
@Composable
internal fun LinkedAccountDescriptionScreen(
    model: LinkedAccountDescriptionViewModel = hiltViewModel(),
    onBackClick: () -> Unit = doNothing0,
    onDelinkSuccess: () -> Unit = doNothing0,
    onCreatePasswordClick: () -> Unit = doNothing0,
) {
    // The banner state is remembered here, not inside the content, so the event mapping below and
    // the content's back handler and scaffold share one instance.
    val bannerState = rememberPelneTroBannerState(
        type = BannerType.NEGATIVE_BANNER,
        bannerConfig = BannerConfig.defaults(backgroundColor = MainTheme.colors.backgroundPrimary)
    )
    // Collection follows the lifecycle, so state updates are only observed while the lifecycle is
    // at least STARTED.
    val state by model.uiState.collectAsStateWithLifecycle()

    // This mapping runs during composition, so every branch, including the banner calls, runs
    // again on each recomposition while the same uiEvent is held.
    when (val uiEvent = state.uiEvent) {
        // Matched by equality rather than with is; its only action, OK, clears the event through
        // dismissDialog.
        LinkedAccountUiEvent.CommonErrorDialog -> {
            PelneTroAlert(
                title = stringResource(id = R.string.pelnetro_common_error_please_try_again_later_title),
                message = stringResource(id = R.string.pelnetro_something_went_wrong_warning_dialog_message),
                confirmButtonText = stringResource(id = R.string.pelnetro_ok),
                onConfirmButtonClick = model::dismissDialog
            )
        }

        is LinkedAccountUiEvent.DelinkConfirmDialog -> {
            // Logged once each time this event is shown, not on every recomposition of this branch.
            LaunchedEffect(uiEvent) {
                LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.ConfirmDelinkPopup)
            }
            // Uses the account carried by the event, not state.linkedAccount, to name the login
            // type in the dialog.
            val loginType = stringResource(uiEvent.linkedAccount.type.toThirdPartyNameResId())
            // Confirm logs the per-type delink event and then starts delink. Cancel logs
            // CancelDelink before dismissing. An outside dismiss request clears the dialog without
            // logging anything.
            PelneTroAlert(
                title = stringResource(id = R.string.pelnetro_delink_x_account_title, loginType),
                message = stringResource(id = R.string.pelnetro_delink_x_account_message, loginType),
                secondaryText = stringResource(id = R.string.pelnetro_cancel),
                confirmButtonText = stringResource(id = R.string.pelnetro_delink),
                onSecondaryClick = {
                    LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.CancelDelink)
                    model.dismissDialog()
                },
                onConfirmButtonClick = {
                    logDelinkAnywayEvent(uiEvent.linkedAccount)
                    model.delink()
                },
                onDismissRequest = model::dismissDialog,
            )
        }

        is LinkedAccountUiEvent.DelinkingProcessingDialog -> {
            // No dismiss callback is passed to the spinner, so it stays up until the view model
            // replaces the event.
            PelneTroProgressSpinnerModal(
                title = stringResource(id = R.string.pelnetro_delinking),
            )
        }

        is LinkedAccountUiEvent.FailedToDelinkErrorBanner -> {
            // Failure banners are dismissible. Their dismissal reaches onBannerDismiss, which
            // hides the banner and clears the event without navigating.
            bannerState.showBanner(
                message = stringResource(id = R.string.pelnetro_something_went_wrong_warning_dialog_title),
                bannerType = BannerType.NEGATIVE_BANNER,
                canDismiss = true
            )
        }

        is LinkedAccountUiEvent.UnableToAuthenticateErrorBanner -> {
            bannerState.showBanner(
                message = stringResource(id = R.string.pelnetro_unable_to_authenticate),
                bannerType = BannerType.NEGATIVE_BANNER,
                canDismiss = true
            )
        }

        is LinkedAccountUiEvent.DelinkSuccessBanner -> {
            // canDismiss is not set here, so the success banner relies on showBanner's default for
            // that flag.
            bannerState.showBanner(
                message = stringResource(R.string.pelnetro_delink_successful_notice_bar),
                bannerType = BannerType.POSITIVE_BANNER
            )
        }

        else -> { }
    }

    // Wraps the content so the password-recommend exposure event is tracked for this page.
    TrackPage(CreatePasswordRecommendPageEvents.PasswordRecommendExposure) {
        LinkedAccountDescriptionContent(
            bannerState = bannerState,
            linkedAccountModel = state.linkedAccount,
            onBackClick = onBackClick,
            onCreatePasswordClick = onCreatePasswordClick,
            onDelinkAnywayClick = model::showConfirmDelink,
            onBannerDismiss = { bannerType ->
                bannerState.hide()
                if (state.uiEvent == LinkedAccountUiEvent.DelinkSuccessBanner) {
                    // Navigation after success happens only when the banner being dismissed
                    // belongs to DelinkSuccessBanner. The banner is hidden first, then
                    // onDelinkSuccess runs, and only after that is the event cleared.
                    onDelinkSuccess()
                }
                model.dismissDialog()
            }
        )
    }
}

/** Logs the "delink anyway" event for the login type of the account being delinked. */
internal fun logDelinkAnywayEvent(itemClicked: LinkedAccountModel) {
    // Only WECHAT and GOOGLE have delink events. Any other login type falls through to the else
    // branch and logs nothing.
    when (itemClicked.type) {
        LoginType.WECHAT -> LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.DelinkAnywayWechat)
        LoginType.GOOGLE -> LinkAccountAnalytic.log(CreatePasswordRecommendPageEvents.DelinkAnywayGoogle)
        else -> {
            // noop
        }
    }
}
