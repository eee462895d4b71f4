/*
 * Shows the partner-account list and drives it from the list view model. One-shot navigation
 * events lead to the description page or to linking Google or WeChat, while the state's single
 * event picks the banner, spinner or alert shown on top of the list. Each dialog's buttons call
 * back into the view model, which clears or replaces the event, and banners are raised from a side
 * effect keyed on that event.
 */
package com.brabefen.luna.ui.settings.user.linkedAccount

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.brabefen.luna.ui.firstRun.thirdparty.model.LoginType
import com.brabefen.luna.ui.firstRun.thirdparty.model.toThirdPartyNameResId
import com.brabefen.luna.ui.settings.user.linkedAccount.model.LinkedAccountModel
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountEvent
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountListViewModel
import com.brabefen.luna.ui.settings.user.linkedAccount.viewmodel.LinkedAccountUiEvent
import com.brabefen.luna.utils.doNothing0
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The partner accounts (WeChat, Google, Apple when linked), each linked or not: a click on an
 * unlinked one links it, on a linked one unlinks it after a confirmation (or opens the page that
 * recommends a password when it is the only way to sign in).
 */
@Composable
internal fun LinkedAccountListScreen(
    viewModel: LinkedAccountListViewModel,
    onBackButtonClick: () -> Unit,
    goToLinkAccountDetailClick: (LinkedAccountModel) -> Unit,
    linkToGoogle: () -> Unit,
    linkToWeChat: () -> Unit,
) {
    // Collection pauses while the lifecycle is below started, so state changes made in the
    // background show on return.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Remembered across recompositions; its type and colors are only defaults, as each showBanner
    // call names its own type.
    val bannerState = rememberPelneTroBannerState(
        type = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(backgroundColor = MainTheme.colors.backgroundPrimary),
    )
    // Keyed on the view model, so collection runs as long as the screen shows this instance and is
    // not restarted by recomposition.
    LaunchedEffect(viewModel) {
        viewModel.event.collect { event ->
            when (event) {
                is LinkedAccountEvent.NavigateToDescriptionScreen -> goToLinkAccountDetailClick(event.linkedAccount)
                is LinkedAccountEvent.LinkToThirdParty -> when (event.type) {
                    // Only Google and WeChat are linked from here; any other type, such as Apple,
                    // starts nothing.
                    LoginType.GOOGLE -> linkToGoogle()
                    LoginType.WECHAT -> linkToWeChat()
                    else -> Unit
                }
            }
        }
    }
    // The texts are read here because stringResource is composable and can't be called inside the
    // effect's coroutine.
    val somethingWentWrong = stringResource(R.string.pelnetro_something_went_wrong_warning_dialog_title)
    val unableToAuthenticate = stringResource(R.string.pelnetro_unable_to_authenticate)
    val delinked = stringResource(R.string.pelnetro_delink_successful_notice_bar)
    val linked = stringResource(R.string.linked_account_link_successful_notice_bar)
    // Banners are shown once for each event; dismissing one clears the event.
    LaunchedEffect(state.event) {
        // Dialog and spinner events fall to else here and are drawn further down instead; the two
        // failure events share one message.
        when (state.event) {
            LinkedAccountUiEvent.FailedToLinkErrorBanner, LinkedAccountUiEvent.FailedToDelinkErrorBanner ->
                bannerState.showBanner(somethingWentWrong, BannerType.NEGATIVE_BANNER, canDismiss = true)
            LinkedAccountUiEvent.UnableToAuthenticateErrorBanner ->
                bannerState.showBanner(unableToAuthenticate, BannerType.NEGATIVE_BANNER, canDismiss = true)
            // Success banners use the positive type; every banner here can be dismissed, which
            // clears the event through onBannerDismiss.
            LinkedAccountUiEvent.DelinkSuccessBanner -> bannerState.showBanner(delinked, BannerType.POSITIVE_BANNER, canDismiss = true)
            LinkedAccountUiEvent.LinkedSuccessBanner -> bannerState.showBanner(linked, BannerType.POSITIVE_BANNER, canDismiss = true)
            else -> Unit
        }
    }

    // The list is always drawn; the spinner or alert chosen below sits on top of it.
    LinkedAccountListContent(
        pelneTroBannerState = bannerState,
        linkedAccountList = state.linkedAccountList,
        onBackClick = onBackButtonClick,
        onItemClick = viewModel::onLinkedAccountItemClick,
        onBannerDismiss = {
            bannerState.hide()
            viewModel.dismissDialog()
        },
    )

    // Banner events fall to else here, so each event shows either a banner or a dialog, never
    // both.
    when (val event = state.event) {
        // Loading and linking look alike: the same spinner with the loading text.
        LinkedAccountUiEvent.ShowLoadingProgress, LinkedAccountUiEvent.LinkingProcessingDialog ->
            PelneTroProgressSpinnerModal(stringResource(R.string.luna_loading))
        LinkedAccountUiEvent.DelinkingProcessingDialog -> PelneTroProgressSpinnerModal(stringResource(R.string.pelnetro_delinking))
        // Its only button clears the event through dismissDialog.
        LinkedAccountUiEvent.CommonErrorDialog -> PelneTroAlert(
            title = stringResource(R.string.pelnetro_common_error_please_try_again_later_title),
            message = stringResource(R.string.pelnetro_something_went_wrong_warning_dialog_message),
            confirmButtonText = stringResource(R.string.pelnetro_ok),
            onConfirm = viewModel::dismissDialog,
        )
        is LinkedAccountUiEvent.UnableToLinkErrorDialog -> PelneTroAlert(
            title = stringResource(R.string.pelnetro_common_error_please_try_again_later_title),
            message = stringResource(R.string.linked_account_unable_to_link_message, stringResource(event.loginType.toThirdPartyNameResId())),
            confirmButtonText = stringResource(R.string.pelnetro_ok),
            onConfirm = viewModel::dismissDialog,
        )
        is LinkedAccountUiEvent.DelinkConfirmDialog -> {
            // The partner's name, read once, fills both the title and the message.
            val name = stringResource(event.linkedAccount.type.toThirdPartyNameResId())
            // Cancel and a tap outside both clear the event; confirm hands the account's type to
            // the view model, which sets what follows.
            PelneTroAlert(
                title = stringResource(R.string.pelnetro_delink_x_account_title, name),
                message = stringResource(R.string.pelnetro_delink_x_account_message, name),
                secondaryText = stringResource(R.string.pelnetro_cancel),
                confirmButtonText = stringResource(R.string.pelnetro_delink),
                onSecondaryClick = viewModel::dismissDialog,
                onConfirm = { viewModel.performDelinkPlatformAction(event.linkedAccount.type) },
                onDismissRequest = viewModel::dismissDialog,
            )
        }
        else -> Unit
    }
}

/** The list itself: one row for each partner account, saying whether it is linked. */
@Composable
internal fun LinkedAccountListContent(
    pelneTroBannerState: BannerState,
    linkedAccountList: List<LinkedAccountModel>,
    onBackClick: () -> Unit = doNothing0,
    onItemClick: (LinkedAccountModel) -> Unit = {},
    onBannerDismiss: (() -> Unit)? = null,
) {
    // With onBannerDismiss left null, the scaffold gets no dismiss handler.
    PelneTroBannerScaffold(
        bannerState = pelneTroBannerState,
        onDismissBanner = onBannerDismiss,
        topBar = {
            PelneTroCenterAlignedTopBar(
                title = stringResource(R.string.linked_accounts_title),
                navigationIcon = Icons.ARROW_LEFT.resId,
                onNavigationClick = onBackClick,
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Rows keep the list's order; a click passes the whole model, so the view model can
            // tell a linked row from an unlinked one.
            linkedAccountList.forEach { account ->
                PelneTroListItem(
                    title = stringResource(account.type.toThirdPartyNameResId()),
                    trailingTitle = stringResource(
                        if (account.isLinked) R.string.linked_account_linked else R.string.linked_account_link
                    ),
                    onClick = { onItemClick(account) },
                )
            }
        }
    }
}
