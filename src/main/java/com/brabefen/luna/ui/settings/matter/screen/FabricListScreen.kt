/*
 * Shows the Matter "connected devices" settings screen: it loads the list of fabric names from
 * MatterViewModel, displays them, and lets the user disconnect Matter after confirming in a
 * dialog. FabricListScreen is the stateful entry point. It collects the view model's two state
 * flows, triggers the first fetch, and passes plain values and callbacks down to
 * FabricListStatelessScreen. That function picks a loading, error or content layout from the
 * fabric list state. FabricListMainContentScreen renders the list, holds the confirmation dialog's
 * visibility locally, and reacts to the disconnect state with a spinner, a success callback or a
 * failure dialog.
 */
package com.brabefen.luna.ui.settings.matter.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.settings.matter.viewmodel.MatterViewModel
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.composables.PelneTroVerticalSpacer8
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * Stateful wrapper. Its callbacks only forward to the view model, so the stateless screens below
 * can be driven with any state values.
 */
@Composable
fun FabricListScreen(
    viewModel: MatterViewModel,
    onBackPressed: () -> Unit,
    onDisconnectMatterSuccess: () -> Unit
) {
    // collectAsState() without an initial value is only defined for StateFlow, so both values
    // start from the flow's current value and recompose this screen on every emission.
    val fabricListState by viewModel.fabricListState.collectAsState()
    val disconnectMatterState by viewModel.disconnectMatterState.collectAsState()
    
    // Keyed on Unit, so the fetch runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.getFabricList()
    }
    
    // This is a plain call rather than collected state. It only chooses which warning text the
    // confirmation dialog shows.
    val supportsMatterOverWiFi = viewModel.supportsMatterOverWiFi()
    
    FabricListStatelessScreen(
        fabricListState = fabricListState,
        disconnectMatterState = disconnectMatterState,
        supportsMatterOverWiFi = supportsMatterOverWiFi,
        onDisconnectMatter = { viewModel.disconnectMatter() },
        onBackPressed = onBackPressed,
        onFetchFabricList = { viewModel.getFabricList() },
        onResetDisconnectState = { 
            viewModel.updateDisconnectMatterState(
                MatterViewModel.DisconnectMatterState.Initial
            )
        },
        onDisconnectMatterSuccess = onDisconnectMatterSuccess
    )
}

/**
 * Maps each FabricListState to a layout. Initial and Loading show the content shell with an empty
 * list, Failure shows a retryable error screen, and Success shows the real list wired to the
 * disconnect callbacks.
 */
@Composable
fun FabricListStatelessScreen(
    fabricListState: MatterViewModel.FabricListState,
    disconnectMatterState: MatterViewModel.DisconnectMatterState,
    supportsMatterOverWiFi: Boolean,
    onDisconnectMatter: () -> Unit,
    onBackPressed: () -> Unit,
    onFetchFabricList: () -> Unit,
    onResetDisconnectState: () -> Unit,
    onDisconnectMatterSuccess: () -> Unit
) {
    // Names are only available from Success. For every other state this yields an empty list, so
    // the content never shows stale entries.
    val fabricNames = when (fabricListState) {
        is MatterViewModel.FabricListState.Success -> fabricListState.fabricNames
        else -> emptyList()
    }
    
    when (fabricListState) {
        MatterViewModel.FabricListState.Initial,
        MatterViewModel.FabricListState.Loading -> {
            // Initial shares this branch but draws no spinner. Only Loading adds the modal spinner
            // over the empty content.
            if (fabricListState == MatterViewModel.FabricListState.Loading) {
                PelneTroProgressSpinnerModal(
                    labelText = stringResource(R.string.matter_settings_fabric_list_loading)
                )
            }
            // All disconnect callbacks are no-ops here and the disconnect state is pinned to
            // Initial. Confirming the dialog before the list loads therefore starts nothing, and
            // no disconnect spinner or failure dialog can appear.
            FabricListMainContentScreen(
                fabricNames = emptyList(),
                supportsMatterOverWiFi = supportsMatterOverWiFi,
                onDisconnectMatter = {},
                onBackPressed = onBackPressed,
                disconnectMatterState = MatterViewModel.DisconnectMatterState.Initial,
                onResetDisconnectState = {},
                onDisconnectMatterSuccess = {}
            )
        }
        
        is MatterViewModel.FabricListState.Failure -> {
            // The primary button re-runs the fetch, which lets the user retry after a failure.
            // Both the back arrow and the secondary button leave the screen.
            ErrorScreen(
                title = stringResource(R.string.matter_settings_title),
                errorTitle = stringResource(R.string.matter_settings_fabric_list_error_title),
                showTopBar = true,
                showCloseButton = false,
                showButton = true,
                buttonText = stringResource(R.string.status_matter_try_again),
                onBackClick = onBackPressed,
                onPrimaryButtonClick = onFetchFabricList,
                onSecondaryButtonClicked = onBackPressed
            )
        }
        
        is MatterViewModel.FabricListState.Success -> {
            FabricListMainContentScreen(
                fabricNames = fabricNames,
                supportsMatterOverWiFi = supportsMatterOverWiFi,
                onDisconnectMatter = onDisconnectMatter,
                onBackPressed = onBackPressed,
                disconnectMatterState = disconnectMatterState,
                onResetDisconnectState = onResetDisconnectState,
                onDisconnectMatterSuccess = onDisconnectMatterSuccess
            )
        }
    }
}

/**
 * Renders the fabric list and owns the disconnect flow. The bottom-bar button opens the
 * confirmation dialog, and confirming calls onDisconnectMatter. The outcome then arrives back
 * through disconnectMatterState. showDisconnectDialog only sets the dialog's initial visibility.
 */
@Composable
fun FabricListMainContentScreen(
    disconnectMatterState: MatterViewModel.DisconnectMatterState,
    fabricNames: List<String> = emptyList(),
    supportsMatterOverWiFi: Boolean,
    onDisconnectMatter: () -> Unit,
    onBackPressed: () -> Unit,
    onResetDisconnectState: () -> Unit,
    onDisconnectMatterSuccess: () -> Unit,
    showDisconnectDialog: Boolean = false
) {
    // remember has no key, so a later change to showDisconnectDialog is ignored after the first
    // composition. After that, only setDisconnectDialogShown changes the flag.
    val isDisconnectDialogShown = remember { mutableStateOf(showDisconnectDialog) }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.matter_settings_connected_devices_title),
                        navigationIconResId = Icons.ARROW_LEFT.resId,
                        onNavClick = onBackPressed
                    )
                },
                bottomBar = {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        PelneTroParagraphSmallText(
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = MainTheme.dimens.spacing16),
                            R.string.matter_settings_connected_devices_disconnect_description,
                            MainTheme.colors.contentSecondary
                        )

                        PelneTroVerticalSpacer20()

                        // The button only opens the dialog. Disconnecting requires the second step
                        // of confirming.
                        PelneTroButtonDock {
                            PelneTroSecondaryButton(
                                buttonText = stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_button),
                                onButtonClicked = { setDisconnectDialogShown(isDisconnectDialogShown, true) }
                            )
                        }
                    }
                }
            ) { innerPadding ->
                Column(
                    modifier = Modifier.padding(innerPadding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroSectionHeader(
                        stringResource(R.string.matter_settings_connected_devices_section_header)
                    )

                    PelneTroParagraphMediumText(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = dimens().spacing16),
                        R.string.matter_settings_connected_devices_description1,
                        MainTheme.colors.contentSecondary
                    )

                    PelneTroVerticalSpacer8()

                    LazyColumn {
                        // Rows are built by index over the list's size. An empty list renders no
                        // rows, and duplicate names each get their own row.
                        items(fabricNames.size) { index ->
                            PelneTroListItem(
                                headline = fabricNames[index]
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed after the Scaffold and only while the local flag is true. Writing the
    // flag through setDisconnectDialogShown triggers the recomposition that shows or hides it.
    if (isDisconnectDialogShown.value) {
        val disconnectDialogMessage = if (supportsMatterOverWiFi) {
            stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_warning_2_over_wifi)
        } else {
            stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_warning_2_legacy)
        }
        // Confirm hides the dialog before starting the disconnect, so the dialog is already gone
        // when the state moves to Loading.
        PelneTroAlertDialog(
            title = stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_warning_1),
            message = disconnectDialogMessage,
            dismissButtonText = stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_cancel),
            confirmButtonText = stringResource(R.string.matter_settings_remove_paired_devices_confirm),
            onDismissRequest = {
                setDisconnectDialogShown(isDisconnectDialogShown, false)
            },
            onConfirmClicked = {
                setDisconnectDialogShown(isDisconnectDialogShown, false)
                onDisconnectMatter()
            }
        )
    }

    // This is evaluated on every recomposition, independently of the confirmation dialog. Whatever
    // state the view model reports is reflected here even if the dialog was never opened on this
    // screen.
    when (disconnectMatterState) {
        MatterViewModel.DisconnectMatterState.Initial -> {}
        MatterViewModel.DisconnectMatterState.Loading -> {
            PelneTroProgressSpinnerModal(
                labelText = stringResource(R.string.matter_code_entry_loading)
            )
        }
        // The effect is keyed on the state value, so onDisconnectMatterSuccess fires once when
        // Success arrives. It does not fire again on recompositions while the state stays Success.
        MatterViewModel.DisconnectMatterState.Success -> {
            LaunchedEffect(disconnectMatterState) {
                onDisconnectMatterSuccess()
            }
        }
        is MatterViewModel.DisconnectMatterState.Failure -> {
            // No dismiss text is passed, so OK is the only action offered. Clicking it clears the
            // local flag and resets the view model state, which removes this dialog on the next
            // recomposition.
            PelneTroAlertDialog(
                title = stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_failure_title),
                message = stringResource(R.string.matter_settings_connected_devices_disconnect_accessories_failure_message),
                confirmButtonText = stringResource(R.string.general_ok),
                onConfirmClicked = {
                    setDisconnectDialogShown(isDisconnectDialogShown, false)
                    onResetDisconnectState()
                }
            )
        }
    }
}

/**
 * Writes through the MutableState so that any composable reading the value, such as the dialog
 * check above, recomposes.
 */
private fun setDisconnectDialogShown(state: MutableState<Boolean>, shown: Boolean) {
    state.value = shown
}
