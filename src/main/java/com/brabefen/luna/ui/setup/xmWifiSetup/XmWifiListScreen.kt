/*
 * Shows the Wi-Fi network selection step, driven by the view model's configure state, and passes
 * every user choice back out through callbacks. XmWifiListScreen collects wifiConfigureUiState
 * with lifecycle awareness. It starts configuration once when no list was restored, navigates away
 * on a network error, and hands a plain state snapshot to XmWifiListScreenUI. XmWifiListScreenUI
 * never touches the view model. It picks the bottom bar from isSetupSucceed and
 * isManualInputEnabled, and keeps only a local saveable SSID that opens a password panel. Chosen
 * SSIDs leave through onSsidSelected, while retry, confirm, cancel and skip each go through their
 * own lambda.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Divider
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.pelnetro.design.theme.MainTheme

import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.rememberHazeState

import kotlin.collections.emptyList

/**
 * Draws the header, the network list and the bottom bar purely from uiState and reports every
 * action through the lambdas, so the caller decides what happens. The default title is resolved
 * from a string resource during composition.
 */
@Composable
fun XmWifiListScreenUI(
    title: String = stringResource(2132087635),
    uiState: XmWifiSetupViewModel.WifiConfigureUiState,
    onSsidSelected: (String) -> Unit = {},
    onManualEntranceTypeSelected: (XmManuallyInputEntranceType) -> Unit = {},
    onRetry: () -> Unit,
    onSetupConfirmed: () -> Unit = {},
    onSetupCancelled: () -> Unit = {},
    onSetupSkipped: () -> Unit = {},
) {
    // Holds the SSID picked for manual password entry; the empty string means no password panel is
    // shown, and rememberSaveable keeps the value across configuration changes.
    var manuallySsid by rememberSaveable { mutableStateOf("") }
    // derivedStateOf recomputes only when manuallySsid changes, and its readers recompose only
    // when emptiness flips: "A" to "AB" leaves them alone, while "" to "A" shows the panel.
    val isManualInputVisible = remember {
        derivedStateOf {
            manuallySsid.isNotEmpty()
        }
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            val scaffoldState = rememberScaffoldState()
            // The bottom bar is chosen in order: success shows SetupSucceedScreen. Otherwise
            // manual input enabled shows the manual entry screen, else SetupFailedScreen. For
            // example, isSetupSucceed=false with isManualInputEnabled=false gives the failed
            // screen.
            Scaffold(
                scaffoldState = scaffoldState,
                bottomBar = {
                    if (uiState.isSetupSucceed) {
                        // Both the success and manual bottom bars are capped at half the available
                        // height, so the header above keeps visible space.
                        SetupSucceedScreen(
                            modifier = Modifier
                                .fillMaxHeight(0.5f)
                                .padding(horizontal = 16.dp),
                            isConfirmEnabled = true,
                            onConfirmClick = onSetupConfirmed,
                            onCancelClick = onSetupCancelled,
                            onSkipClick = onSetupSkipped,
                        )
                    } else {
                        if (uiState.isManualInputEnabled) {
                            XmManuallyInputWifiNetworkScreen(
                                modifier = Modifier
                                    .fillMaxHeight(0.5f)
                                    .padding(horizontal = 16.dp),
                                uiState = uiState,
                                onEntranceTypeSelected = onManualEntranceTypeSelected
                            )
                        } else {
                            SetupFailedScreen()
                        }
                    }
                }
            ) {
                // One hazeState links the header Box as source with the list Column as effect, so
                // the blur drawn behind the list samples the header. Both modifiers must use this
                // same instance.
                val hazeState = rememberHazeState()
                Column(
                    modifier = Modifier
                        .padding(
                            paddingValues = it,
                        )
                        .fillMaxSize()
                        .systemBarsPadding()
                ) {
                    val showHaze = !uiState.isSetupSucceed && uiState.isManualInputEnabled
                    // weight(1f) gives the header all height left over after the list column,
                    // which sizes to its content; once setup succeeds and the list is gone, the
                    // header fills the column.
                    Box(
                        modifier = Modifier
                            .hazeSource(state = hazeState)
                            .weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The close icon sits at the top end of the header and is pushed below the
                        // status bar by statusBarsPadding.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .statusBarsPadding()
                                .padding(horizontal = 16.dp)
                                .padding(top = 24.dp)
                        ) {
                            Image(
                                modifier = Modifier.size(24.dp),
                                painter = painterResource(id = R.drawable.ic_baseline_close_24),
                                contentDescription = null,
                                colorFilter = ColorFilter.tint(Color.White),
                            )
                        }
                        Text(
                            text = title,
                            style = MainTheme.typography.headerLarge,
                            color = Color.White,
                        )
                    }
                    // The translucent list panel exists only until setup succeeds; after that only
                    // the header and the success bottom bar remain.
                    if (!uiState.isSetupSucceed) {
                        Column(
                            modifier = Modifier
                                .hazeEffect(state = hazeState)
                                .background(Color.White.copy(alpha = 0.5f)),
                        ) {
                            Column {
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp),
                                ) {
                                    Text(
                                        modifier = Modifier
                                            .align(Alignment.CenterStart)
                                            .padding(vertical = 6.dp),
                                        text = stringResource(id = R.string.feature_av_xm_wifi_main_header),
                                        style = MainTheme.typography.labelLarge
                                    )
                                    // The refresh icon only calls onRetry. No local state is reset
                                    // here, so a manuallySsid already chosen keeps its password
                                    // panel open.
                                    Image(
                                        modifier = Modifier
                                            .align(Alignment.CenterEnd)
                                            .clickable {
                                                onRetry.invoke()
                                            },
                                        painter = painterResource(id = R.drawable.refresh_icon),
                                        contentDescription = null,
                                    )
                                }
                                Divider()
                            }

                            // The list reports two paths. A manual pick stores the SSID locally to
                            // open the password panel, while a received password forwards just the
                            // SSID to onSsidSelected.
                            XmWifiListContentScreen(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp),
                                uiState = uiState,
                                onManualSelected = { selectedSsid ->
                                    manuallySsid = selectedSsid
                                },
                                onPasswordReceived = { ssid, password ->
                                    onSsidSelected.invoke(ssid)
                                },
                            )

                            // Animates the password panel in and out as manuallySsid turns
                            // non-empty or empty.
                            AnimatedVisibility(visible = isManualInputVisible.value) {
                                // The panel is given the locally saved SSID; on confirmation only
                                // the SSID goes out through onSsidSelected, the same as the list
                                // path.
                                WifiListWithPasswordScreen(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 16.dp),
                                    ssid = manuallySsid,
                                    onPasswordConfirmed = { ssid, password ->
                                        onSsidSelected.invoke(ssid)
                                    }
                                )
                            }
                            // This spacer has no content of its own, so its height equals the
                            // navigation bar inset, which keeps the last list item above the
                            // system navigation bar.
                            Spacer(modifier = Modifier.navigationBarsPadding())
                        }
                    }
                }
            }
        }
    }
}

/**
 * Connects the view model to XmWifiListScreenUI: it collects state, fires the startup and error
 * effects, and maps UI callbacks to view model calls or navigation lambdas.
 */
@Composable
fun XmWifiListScreen(
    viewModel: XmWifiSetupViewModel,
    onSsidSelected: (String) -> Unit = {},
    onManualEntranceTypeSelected: (XmManuallyInputEntranceType) -> Unit = {},
    onRetry: () -> Unit = {},
    onConfirm: () -> Unit = {},

    onNavigateHouseLock: () -> Unit,
    onNavigateErrorScreen: (ConfigXmWifiErrorType) -> Unit
) {
    // A saveable copy of the latest Wi-Fi list. A restored non-empty list lets the startup effect
    // skip initXMConfigure after recreation.
    val wifiListState = rememberSaveable { mutableStateOf<List<String>>(emptyList()) }
    val uiState = viewModel.wifiConfigureUiState.collectAsStateWithLifecycle()

    // Keyed on Unit, so it runs once each time this composable enters composition. On a first
    // visit the list is empty and configuration starts; after rotation with three restored entries
    // it is skipped.
    LaunchedEffect(key1 = Unit) {
        if (wifiListState.value.isEmpty()) {
            viewModel.initXMConfigure()
        }
    }
    // Keyed on the whole state object, so it reruns whenever any field changes. While networkError
    // stays true, each other change calls onNavigateErrorScreen again.
    LaunchedEffect(key1 = uiState.value) {
        if (uiState.value.networkError) {
            onNavigateErrorScreen.invoke(ConfigXmWifiErrorType.SERVER_ERROR)
        }
    }
    // Written on every composition, so the saved list always mirrors the most recent state before
    // any recreation.
    wifiListState.value = uiState.value.xmWifiList
    XmWifiListScreenUI(
        uiState = uiState.value,
        onSsidSelected = onSsidSelected,
        onManualEntranceTypeSelected = onManualEntranceTypeSelected,
        onRetry = onRetry,
        onSetupConfirmed = onConfirm,
        onSetupCancelled = {
            viewModel.updateRefreshing(true)
            viewModel.refreshWifiList()
        },
        onSetupSkipped = onNavigateHouseLock,
    )
    // System back is routed to onRetry, the same action as the refresh icon, instead of leaving
    // the screen.
    BackHandler { onRetry.invoke() }
}
