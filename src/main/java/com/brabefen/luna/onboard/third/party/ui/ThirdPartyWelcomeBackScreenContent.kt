/*
 * Lays out the third party welcome back screen and the overlays that depend on the flags of
 * ThirdPartyWelcomeBackUiState. ScreenContent places ThirdPartyWelcomeBackContent in a full-size
 * ConstraintLayout. It then adds a modal bottom sheet while the shared sheetVisible flag is set, a
 * blocking alert on failure, a loading spinner, and one-shot effects for the error banner and for
 * success. The same sheetState, scope and sheetVisible are handed to both the content and the
 * sheet, so both work on one sheet.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.analytics.registration.RegistrationTrackingAnalyticV2
import com.brabefen.luna.analytics.registration.model.eventPage.ThirdPartyWelcomeBackPageEvents
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyWelcomeBackUiState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope

// Scaffold content of the third party welcome back screen.
private class ThirdPartyWelcomeBackScreenContent(
    private val sheetState: SheetState,
    private val uiState: ThirdPartyWelcomeBackUiState,
    private val onAlertDismiss: () -> Unit,
    private val bannerState: BannerState,
    private val bannerMessage: String,
    private val onSuccess: () -> Unit,
    private val onNext: () -> Unit,
    private val passwordState: SinglePasswordState,
    private val focusManager: FocusManager,
    private val onConfirm: () -> Unit,
    private val scope: CoroutineScope,
    private val sheetVisible: MutableState<Boolean>,
    private val onSheetPrimary: () -> Unit,
    private val onSheetSecondary: () -> Unit,
) {
    /**
     * Each overlay is decided on its own from uiState, so several can be shown together when more
     * than one flag is true.
     */
    @Composable
    fun ScreenContent(paddingValues: PaddingValues) {
        // startSpacing is used for both the start and end margins, giving equal side insets.
        val startSpacing = MainTheme.dimens.spacing32
        val topSpacing = MainTheme.dimens.spacing12
        ConstraintLayout(
            modifier = Modifier.fillMaxSize()
        ) {
            // The content is anchored to top, start and end but not bottom, so its height wraps
            // what it draws.
            val contentRef = createRef()

            // hideKeyboard is given focusManager::clearFocus, so the content hides the keyboard by
            // dropping focus.
            ThirdPartyWelcomeBackContent(
                modifier = Modifier.constrainAs(contentRef) {
                    top.linkTo(parent.top, margin = topSpacing)
                    start.linkTo(parent.start, margin = startSpacing)
                    end.linkTo(parent.end, margin = startSpacing)
                },
                nextOnClick = onNext,
                uiState = uiState,
                password = passwordState,
                hideKeyboard = focusManager::clearFocus,
                onConfirm = onConfirm,
                sheetState = sheetState,
                scope = scope,
                sheetVisible = sheetVisible,
            )
        }

        // The sheet is composed only while this check passes, and onDismissRequest hands false to
        // setSheetVisible for the same shared flag.
        if (isSheetVisible(sheetVisible)) {
            // With dragHandle null and zero content insets, the sheet draws no handle and adds no
            // system bar padding to its content.
            ModalBottomSheet(
                onDismissRequest = { setSheetVisible(sheetVisible, false) },
                sheetState = sheetState,
                containerColor = MainTheme.colors.backgroundPrimary,
                dragHandle = null,
                contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
            ) {
                // A new ThirdPartyWelcomeBackSheet is built with the current callbacks on each
                // recomposition of this block.
                ThirdPartyWelcomeBackSheet(
                    sheetState = sheetState,
                    onSheetPrimary = onSheetPrimary,
                    onSheetSecondary = onSheetSecondary,
                ).ModalSheetContent(
                    scope = scope,
                    sheetVisible = sheetVisible,
                )
            }
        }

        // Back press and outside taps are disabled, so onAlertDismiss is the only way out, and the
        // alert stays until failure turns false.
        if (uiState.failure) {
            PelneTroAlert(
                title = stringResource(id = R.string.smart_pay_alert_title),
                text = stringResource(id = R.string.alert_incorrect_password),
                primaryText = stringResource(id = R.string.dialog_positive_button_ok),
                onPrimaryClick = onAlertDismiss,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            )
        }

        // Runs once each time errorBanner becomes true, not on every recomposition.
        if (uiState.errorBanner) {
            // Logging comes first, so the event is recorded even if errorBanner turns false and
            // cancels the effect before showBanner returns.
            LaunchedEffect(Unit) {
                RegistrationTrackingAnalyticV2.log(ThirdPartyWelcomeBackPageEvents.WrongPasswordErrorMessage)
                bannerState.showBanner(
                    message = bannerMessage,
                    bannerType = BannerType.NEGATIVE_BANNER,
                    scrollToTop = true
                )
            }
        }

        // The spinner depends only on loading, so it can sit over the content, the sheet or the
        // alert.
        if (uiState.loading) {
            PelneTroProgressSpinnerModal(
                text = stringResource(id = com.pelnetro.design.R.string.synchronisation_step_wallet_updating),
            )
        }

        // Invoked once each time success becomes true, not on every recomposition.
        if (uiState.success) {
            // The key never changes, so onSuccess is not called again while success stays true,
            // even if the screen recomposes.
            LaunchedEffect(Unit) {
                onSuccess()
            }
        }
    }
}
