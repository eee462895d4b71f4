/*
 * Draws the screen that third-party registration reaches when an account already exists, which is
 * the page its analytics record, with WeChat and Google rows and a back-to-home button.
 * ThirdPartyAccountExistScreen collects the view model's uiState and eventFlow, keeps a local
 * loading flag, and passes all of it to ThirdPartyAccountExistContent. That composable wraps
 * LandingHubContent in a banner scaffold and reacts to each new view state in a LaunchedEffect,
 * turning navigation states into callbacks. ThirdPartyDocker draws each provider row as a
 * bordered, clickable card holding a logo and a label.
 */
package com.brabefen.luna.onboard.third.party.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.registration.model.RegistrationEventId
import com.brabefen.luna.analytics.registration.model.RegistrationPageTracking
import com.brabefen.luna.analytics.registration.model.SCENARIO
import com.brabefen.luna.analytics.registration.model.logRegistrationPageStart
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistUiState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistViewModel
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyAccountExistViewState
import com.brabefen.luna.ui.common.BannerConfig
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.ui.common.PelneTroBannerScaffold
import com.brabefen.luna.ui.common.rememberPelneTroBannerState
import com.pelnetro.design.composables.PelneTroHeaderLargeText
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLogo
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

@Composable
fun ThirdPartyAccountExistScreen(
    viewModel: ThirdPartyAccountExistViewModel,
    onWechatClick: () -> Unit,
    onGoogleClick: () -> Unit,
    onBackHomePage: () -> Unit,
    onNavigateKeychain: () -> Unit,
    onNavigateSecurityInfo: (String, String, String) -> Unit,
    onNavigateOTPVerify: (String, String, Boolean, Boolean) -> Unit,
) {
    // Reading .value here makes this composable recompose whenever the view model's uiState
    // changes, for as long as the lifecycle is active.
    val uiState = viewModel.uiState.collectAsStateWithLifecycle().value
    // eventFlow gives no value until it emits, so NONE is used at first. NONE falls into the empty
    // else branch of the effect below and does nothing.
    val viewState = viewModel.eventFlow.collectAsStateWithLifecycle(
        initialValue = ThirdPartyAccountExistViewState.NONE
    ).value
    val bannerState = rememberPelneTroBannerState(
        bannerType = BannerType.NEGATIVE_BANNER,
        config = BannerConfig.defaults(
            backgroundColor = MainTheme.colors.backgroundPrimary
        )
    )

    // The loading flag lives in this composable and not in the view model. Only the effect in
    // ThirdPartyAccountExistContent changes it, through setLoading.
    var loading by remember { mutableStateOf(false) }

    // The exposure event is logged on every resume, so coming back to this screen from another
    // screen or from the background logs it again.
    DisposableEffectWithLifecycle(onResume = {
        RegistrationPageTracking.ALREADY_EXISTED_ACCOUNT.logRegistrationPageStart(
            eventId = RegistrationEventId.ALREADY_EXISTED_ACCOUNT_PAGE_EXPOSURE,
            scenario = SCENARIO.THIRD_PARTY.value
        )
    })

    ThirdPartyAccountExistContent(
        uiState = uiState,
        viewState = viewState,
        bannerState = bannerState,
        isLoading = loading,
        onNavigateSecurityInfo = onNavigateSecurityInfo,
        onWechatClick = onWechatClick,
        onGoogleClick = onGoogleClick,
        onBackHomePage = onBackHomePage,
        onResetViewState = { viewModel.onResetViewState() },
        onNavigateKeychain = onNavigateKeychain,
        onNavigateOTPVerify = onNavigateOTPVerify,
        dismissBannerState = { viewModel.dismissBannerState() },
        setLoading = { loading = it },
        dismissAttemptsLimitError = viewModel::dismissAttemptsLimitError,
        dismissCommonError = viewModel::dismissCommonError,
        resetFrequentOperation = viewModel::resetFrequentOperation,
    )

    BackHandler {}
}

/**
 * The scaffold's content lambda below takes no padding parameter, and this annotation silences the
 * lint check that flags that.
 */
@SuppressLint("UnusedMaterialScaffoldPaddingParameter")
@Composable
internal fun ThirdPartyAccountExistContent(
    uiState: ThirdPartyAccountExistUiState,
    viewState: ThirdPartyAccountExistViewState,
    bannerState: BannerState,
    isLoading: Boolean,
    onWechatClick: () -> Unit = {},
    onGoogleClick: () -> Unit = {},
    onBackHomePage: () -> Unit = {},
    onResetViewState: () -> Unit = {},
    onNavigateKeychain: () -> Unit = {},
    dismissBannerState: () -> Unit = {},
    setLoading: (Boolean) -> Unit,
    onNavigateSecurityInfo: (String, String, String) -> Unit,
    onNavigateOTPVerify: (String, String, Boolean, Boolean) -> Unit,
    dismissAttemptsLimitError: () -> Unit,
    dismissCommonError: () -> Unit,
    resetFrequentOperation: () -> Unit,
) {
    val horizontalPadding: Dp = MainTheme.dimens.spacing16
    val title: String = stringResource(R.string.third_party_account_exist_title)
    Surface {
        // System-bar insets padding keeps the content clear of the status and navigation bars. On
        // dismiss, the view model is told first and then the local banner state is hidden, because
        // these two states are kept apart and both must change.
        PelneTroBannerScaffold(
            modifier = Modifier.windowInsetsPadding(WindowInsets.systemBars),
            bannerState = bannerState,
            dismissable = true,
            onDismissBanner = {
                dismissBannerState()
                bannerState.hide()
            },
            topBar = {},
        ) {
            LandingHubContent(
                title = title,
                horizontalPadding = horizontalPadding,
                uiState = uiState,
                onWechatClick = onWechatClick,
                onGoogleClick = onGoogleClick,
                onBackHomePage = onBackHomePage
            )
        }
    }
    // The effect restarts only when viewState changes to a value that is not equal to the last
    // one. Both navigation branches call onResetViewState before they navigate, so that the view
    // model can move off the navigation state it just sent.
    LaunchedEffect(viewState) {
        when (viewState) {
            is ThirdPartyAccountExistViewState.Loading -> {
                // Loading only raises the flag. Each branch that follows, except LoginSuccess,
                // lowers it again.
                setLoading(true)
            }
            is ThirdPartyAccountExistViewState.NavigateThirdParty -> {
                setLoading(false)
                onResetViewState()
                // The arguments go in the order identifier, credential, stepToken. All three are
                // Strings, so a swap would still compile.
                onNavigateSecurityInfo(
                    viewState.identifier,
                    viewState.credential,
                    viewState.stepToken
                )
            }
            is ThirdPartyAccountExistViewState.NeedVerify -> {
                setLoading(false)
                onResetViewState()
                // Here stepToken comes before identifier, which is the reverse of the
                // security-info call above. The two Booleans are also easy to swap without the
                // compiler noticing.
                onNavigateOTPVerify(
                    viewState.stepToken,
                    viewState.identifier,
                    viewState.showFrequentOperation,
                    viewState.requireRecaptcha
                )
            }
            is ThirdPartyAccountExistViewState.Failure -> {
                // Failure clears loading but neither resets the view state nor navigates.
                setLoading(false)
            }
            is ThirdPartyAccountExistViewState.LoginSuccess -> {
                // LoginSuccess navigates to the keychain step without changing loading or
                // resetting the view state.
                onNavigateKeychain()
            }
            else -> {}
        }
    }
}

@Composable
private fun LandingHubContent(
    title: String,
    horizontalPadding: Dp,
    uiState: ThirdPartyAccountExistUiState,
    onWechatClick: () -> Unit,
    onGoogleClick: () -> Unit,
    onBackHomePage: () -> Unit,
) {
    // Provider rows and the back button stack vertically with the same horizontal padding on both
    // sides.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding)) {
        PelneTroHeaderLargeText(text = title)
        PelneTroParagraphMediumText(text = stringResource(id = R.string.third_party_account_exist_discription))
        PelneTroVerticalSpacer28()
        // The WeChat row is shown only when uiState reports WeChat as installed. Its spacer sits
        // inside the same if, so no gap is left when the row is hidden.
        if (uiState.isWechatInstalled) {
            ThirdPartyDocker(Logos.WX_LOGO, ThirdPartyAccountExistWeChatClick(onWechatClick))
            PelneTroVerticalSpacer16()
        }
        // No spacer follows the Google row, so the back button comes straight after it.
        if (uiState.isSupportGoogleLogin) {
            ThirdPartyDocker(Logos.GOOGLE_LOGO, ThirdPartyAccountExistGoogleClick(onGoogleClick))
        }
        PelneTroTertiaryButton(
            text = stringResource(id = R.string.third_party_account_exist_back_to_home),
            onClick = ThirdPartyAccountExistBackToHomeClick(onBackHomePage),
        )
    }
}

/**
 * The card shape is used for both the background and the border, so the fill and the outline share
 * the same 8 dp rounded corners.
 */
val cardShape = RoundedCornerShape(size = 8.dp)
val logoSize = 32.dp
val dockerHeight = 56.dp
val borderWidth = 1.dp

@Composable
private fun ThirdPartyDocker(logos: Logos, onClick: () -> Unit) {
    // verticalPadding sets the top and bottom inset of the row and also the gap between the logo
    // and its label.
    val verticalPadding = MainTheme.dimens.spacing12
    // The card has a fixed height of 56 dp. The clickable modifier comes after background, border
    // and height, so the whole rounded card responds to taps.
    Box(
        modifier = Modifier
            .background(
                color = MainTheme.colors.backgroundSecondary,
                shape = cardShape
            )
            .border(
                width = borderWidth,
                color = MainTheme.colors.backgroundTertiary,
                shape = cardShape
            )
            .height(dockerHeight)
            .clickable { onClick() },
        contentAlignment = Alignment.TopStart,
    ) {
        // The inner padding is set only at the start, top and bottom, none at the end. fillMaxSize
        // then fills whatever space is left inside the card.
        ConstraintLayout(
            modifier = Modifier
                .padding(
                    start = MainTheme.dimens.spacing16,
                    top = verticalPadding,
                    bottom = verticalPadding
                )
                .fillMaxSize()
        ) {
            // Exactly two references are created here, one for the logo and one for its label.
            val (logo, text) = createRefs()

            PelneTroLogo(
                modifier = Modifier
                    .constrainAs(logo) {
                        // With top and bottom linked to the parent, the logo is centered
                        // vertically. Its start is linked with a 10 dp margin and its end to the
                        // parent's end.
                        top.linkTo(parent.top)
                        bottom.linkTo(parent.bottom)
                        start.linkTo(parent.start, margin = 10.dp)
                        end.linkTo(parent.end)
                    }
                    .size(logoSize),
                logo = logos
            )

            // The label is placed after the logo's end and centered vertically in the row.
            Column(modifier = Modifier.constrainAs(text) {
                start.linkTo(logo.end, margin = verticalPadding)
                centerVerticallyTo(parent)
            }, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The label text is chosen by logo: WeChat and Google each get their own string,
                // and any other Logos value leaves the column empty.
                when (logos) {
                    Logos.WX_LOGO -> PelneTroLabelMediumText(text = stringResource(id = R.string.third_party_account_exist_wechat_button_text))
                    Logos.GOOGLE_LOGO -> PelneTroLabelMediumText(text = stringResource(id = R.string.third_party_account_exist_google_button_text))
                    else -> {}
                }
            }
        }
    }
}
