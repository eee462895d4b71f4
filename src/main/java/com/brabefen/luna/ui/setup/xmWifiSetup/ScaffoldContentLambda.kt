/*
 * Renders the Wi-Fi setup screen as a Scaffold whose top bar and body both react to one
 * WifiConfigureUiState snapshot. The body shows exactly one view, picked by priority: the loading
 * page, then the failed-connection popup, then the no-nearby-Wi-Fi popup, then the in-progress
 * alert, and otherwise the Wi-Fi chooser. Every view except the alert is wrapped in TrackPage,
 * which logs a page event on resume and, for the two full pages, a duration event on stop. The
 * back arrow logs a back event for whichever of the loading or chooser page applies, then calls
 * onBack.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.lock.LockSetupAnalytic
import com.brabefen.luna.analytics.setup.lock.wifiModule.model.WifiModulePageEvent
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

@Composable
fun ScaffoldContentLambda(
    title: String,
    state: XmWifiSetupViewModel.WifiConfigureUiState,
    onBack: () -> Unit,
    onWifiSetupDismiss: () -> Unit,
    onRetry: () -> Unit,
    onManualInput: (XmManuallyInputEntranceType) -> Unit,
    onWifiSelected: () -> Unit,
    password: MutableState<String>,
    onPasswordChanged: (String) -> Unit,
    isKeyboardVisible: State<Boolean>,
) = Scaffold(
    topBar = {
        PelneTroTopBar(
            title = title,
            navIcon = Icons.ARROW_LEFT.resId,
            onLeftClick = {
                LockSetupAnalytic.log(
                    if (state.isLoading) WifiModulePageEvent.SetWifiConnectingLoadingPageClickBack()
                    else WifiModulePageEvent.ChooseWifiPageClickBack()
                )
                onBack()
            }
        )
    },
    content = { padding ->
        when {
            // Loading is checked first, so a loading state hides any error, empty list or
            // in-progress flag set at the same time. The duration event is passed as a constructor
            // reference so TrackPage can build it with its own argument.
            state.isLoading -> TrackPage(
                trackEventOnResume = WifiModulePageEvent.SetWifiConnectingLoadingPage(null),
                trackDurationEventOnStop = WifiModulePageEvent::SetWifiConnectingLoadingPageDuration
            ) {
                // The 740.dp minimum height stops the vertical biases and 100.dp margins below
                // from collapsing on short screens; this branch does not use the Scaffold's
                // padding.
                ConstraintLayout(
                    modifier = Modifier
                        .fillMaxSize()
                        .defaultMinSize(minHeight = 740.dp)
                        .padding(horizontal = Paddings.extra.normalPadding)
                ) {
                    val (hintContent, progressBar) = createRefs()

                    CaptionCenterText(
                        text = stringResource(id = R.string.need_a_minute),
                        modifier = Modifier.constrainAs(hintContent) {
                            linkTo(parent.start, parent.end, bias = 0.5f)
                            // A bias of 0.1 places the hint near the top of the space left after
                            // the top margin, rather than centring it.
                            linkTo(parent.top, parent.bottom, topMargin = Paddings.large.largePadding + 100.dp, bias = 0.1f)
                            // fillToConstraints stretches the text between parent start and end so
                            // the centred caption can wrap.
                            width = Dimension.fillToConstraints
                        }
                    )

                    AnimatedRotateIcon(
                        modifier = Modifier
                            .constrainAs(progressBar) {
                                // The icon is centred vertically between the hint's top edge and
                                // the parent bottom minus 100.dp, so it follows the hint if the
                                // hint moves.
                                linkTo(hintContent.top, parent.bottom, bottomMargin = 100.dp)
                                linkTo(hintContent.start, hintContent.end)
                            },
                        icon = R.drawable.ic_connect_cloud,
                        iconSize = IconSizes.normalBigIcon,
                        color = LocalTheme.screenBackground
                    )
                }
            }

            else -> {
                when {
                    // Either error source is enough to show the failure popup, and it takes
                    // precedence over the empty-list and in-progress cases.
                    state.isXmBleError || state.configXmWifiErrorType != null ->
                        TrackPage(
                            trackEventOnResume = WifiModulePageEvent.FailedConnectDevicePopUp,
                            trackDurationEventOnStop = null
                        ) {
                            FailedConnectPopup(onBack, onRetry)
                        }
                // An empty list is only reported when no error is set; its popup offers manual
                // input as well as retry.
                state.xmEmptyWifiList ->
                        WifiModulePageEvent.NoNearbyWifiPopUp.let {
                            TrackPage(
                                trackEventOnResume = it,
                                trackDurationEventOnStop = null
                            ) {
                                NoNearbyWifiPopup(onManualInput, onRetry)
                            }
                        }
                    else -> when {
                        // This branch has no TrackPage, so showing the in-progress alert logs no
                        // page event.
                        state.wifiKeyIsUsed -> XmAlertDialog.Compose(
                            XmAlertDialog.Type.WifiSetupInProgressAlertDialog,
                            onDismiss = onWifiSetupDismiss
                        )
                        else -> TrackPage(
                            trackEventOnResume = WifiModulePageEvent.ChooseWifiPage(null),
                            trackDurationEventOnStop = WifiModulePageEvent::ChooseWifiPageDuration
                        ) {
                            // Only the chooser receives the Scaffold's content padding along with
                            // the password and keyboard state.
                            ChooseWifiPageContent(
                                paddingValues = padding,
                                state = state,
                                onWifiSelected = onWifiSelected,
                                password = password,
                                onPasswordChanged = onPasswordChanged,
                                isKeyboardVisible = isKeyboardVisible,
                                onManualInput = onManualInput
                            )
                        }
                    }
                }
            }
        }
    }
)
