/*
 * Shows a password sign-in form and reacts to the view model's uiState. The typed password stays
 * in local saveable state and reaches the view model only through signIn when the button is
 * clicked. Three LaunchedEffects, keyed on bannerState, errorBanner and success, turn changes into
 * banners or navigation. The failure flag shows a modal alert that dismissFailure clears. The
 * loading flag disables the button and overlays a spinner.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyWelcomeBackViewModel
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Signs in to the account the phone number already has, with its password. [bannerState] "1" tells that the
 * password was just reset. Signed in, [goNextAction] runs.
 */
@Composable
fun ThirdPartyWelcomeBackScreen(
    viewModel: ThirdPartyWelcomeBackViewModel,
    bannerState: String,
    goNextAction: () -> Unit,
    goToForgetPwd: () -> Unit,
    supportCallback: () -> Unit,
    popBackStackAction: () -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new state recomposes the screen.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed password across configuration changes and recreation. The
    // view model never holds it between attempts.
    var password by rememberSaveable { mutableStateOf("") }
    val banner = rememberPelneTroBannerState(BannerType.NEGATIVE_BANNER, BannerConfig.defaults(MainTheme.colors.backgroundPrimary))
    // Both strings are resolved here in composition because the LaunchedEffect bodies are not
    // composable and cannot call stringResource.
    val resetMessage = stringResource(R.string.general__reset_password)
    val errorMessage = stringResource(R.string.Generic_Uh_Oh_Try_again_or_contact_support)

    // Keyed on the argument, so the reset banner shows once per value, not on every recomposition.
    LaunchedEffect(bannerState) {
        if (bannerState == "1") banner.showBanner(resetMessage, BannerType.POSITIVE_BANNER)
    }
    // The effect restarts whenever errorBanner changes but shows the banner only when it turns
    // true. signIn clears the flag before each attempt, so a second non-password failure flips
    // false to true and shows the banner again.
    LaunchedEffect(uiState.errorBanner) {
        if (uiState.errorBanner) banner.showBanner(errorMessage, BannerType.NEGATIVE_BANNER)
    }
    // success is never reset, so goNextAction runs once when it turns true, and again if this
    // composable re-enters composition while it is still true.
    LaunchedEffect(uiState.success) {
        if (uiState.success) goNextAction()
    }

    // The scaffold owns the banner state, so the showBanner calls above are displayed by it.
    PelneTroBannerScaffold(
        bannerState = banner,
        topBar = { PelneTroTopBar(title = stringResource(R.string.id_pelnetro_welcome_back), navIcon = Icons.ARROW_LEFT.resId, onNavClick = popBackStackAction) },
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = MainTheme.dimens.spacing16)) {
            PelneTroParagraphMediumText(text = stringResource(R.string.third_party_welcome_back_subtitle))
            // The phone number comes from the navigation route through uiState and is shown
            // read-only.
            PelneTroParagraphMediumText(text = uiState.phoneNumber)
            PelneTroPasswordInputField(
                modifier = Modifier.fillMaxWidth().padding(vertical = MainTheme.dimens.spacing16),
                value = password,
                onValueChange = { password = it },
                label = stringResource(R.string.onboarding_password),
            )
            // The button is disabled when the field is empty or a request is in flight, which
            // blocks a second submit until loading turns false again.
            PelneTroPrimaryButton(
                text = stringResource(R.string.id_pelnetro_login),
                enabled = password.isNotEmpty() && !uiState.loading,
                onClick = { viewModel.signIn(password) },
            )
            PelneTroTertiaryButton(text = stringResource(R.string.onboarding_forgot_password), onClick = goToForgetPwd)
            PelneTroTertiaryButton(text = stringResource(R.string.get_help), onClick = supportCallback)
        }
    }
    // The alert stays while failure is true, which only a 401 sets. OK calls dismissFailure, which
    // clears both failure and errorBanner.
    if (uiState.failure) {
        PelneTroAlert(
            title = stringResource(R.string.connect_error_title),
            text = stringResource(R.string.alert_incorrect_password),
            primaryText = stringResource(R.string.dialog_positive_button_ok),
            onPrimaryClick = viewModel::dismissFailure,
        )
    }
    // The spinner is drawn after the scaffold and the alert, so it overlays them. It shows from
    // signIn's first update until the result arrives.
    if (uiState.loading) PelneTroProgressSpinnerModal(text = stringResource(R.string.generic_login_progress))
}
