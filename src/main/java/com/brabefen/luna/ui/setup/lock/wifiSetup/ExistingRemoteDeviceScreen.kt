/*
 * Lets the user pick one existing remote device, either a bridge or a hub, and continue setup with
 * it. On first composition it asks the view model for the device list and then observes the view
 * model's LiveData. When a ChooseWifiProperty result arrives, bridges and hubs are merged into one
 * list of (id, serial) pairs and the first pair is preselected. The stateless content composable
 * draws the top bar, the description, the radio list and a Continue button, and reports taps back
 * through callbacks. Continue passes the selected id and serial to onSelected, and the close icon
 * opens a quit confirmation dialog.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.brabefen.luna.R
import com.brabefen.luna.dialog.QuitConfirmationAlertDialog
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun ExistingRemoteDeviceScreen(
    viewModel: ChooseWifiOptionViewModel,
    onBackPressed: () -> Unit,
    onDismissSetup: () -> Unit,
    onSelected: (String, String) -> Unit
) {
    // observeAsState gives null until the LiveData emits, so everything below treats the state as
    // optional.
    val state: ViewModelResult<ChooseWifiOptionViewModel.ViewState>? by viewModel.viewSetupWiFiOption.observeAsState()
    // Each pair holds the device id first and its serial second.
    var remoteDeviceList by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Stays null until a list arrives and stays null if the list is empty. It is matched against
    // list items by equality.
    var selectedPair by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showQuitAlertDialog by remember { mutableStateOf(false) }

    // Request the list of bridges once when the screen is shown
    LaunchedEffect(Unit) {
        viewModel.getMultiDeviceBridgeList()
    }

    // Keyed on state, so this reruns on every emission and acts only when successOrNull yields a
    // value. Each ChooseWifiProperty emission replaces the list and resets the selection to its
    // first entry, which discards any earlier pick. For example, bridges [(A, s1)] and hubs [(B,
    // s2)] give the list [(A, s1), (B, s2)] with (A, s1) selected.
    LaunchedEffect(state) {
        state?.successOrNull()?.let { value ->
            when (value) {
                is ChooseWifiOptionViewModel.ViewState.ChooseWifiProperty -> {
                    // Transform and combine bridges and hubs into a single list
                    val bridgeDevices = value.bridges.map { bridge -> bridge.ID to bridge.serial }
                    // Hubs contribute their systemId as the id, while bridges use ID.
                    val hubDevices = value.hubs.map { hub -> hub.systemId to hub.serial }

                    // Combine both lists into the remoteDeviceList
                    remoteDeviceList = bridgeDevices + hubDevices

                    // Auto-select the first available device, if any
                    selectedPair = remoteDeviceList.firstOrNull()
                }
                else -> {}
            }
        }
    }

    // The adapter lambdas split the chosen pair into the two strings onSelected expects, store the
    // tapped row as the selection, and raise the quit dialog flag.
    ExistingRemoteDeviceContent(
        remoteDeviceList,
        selectedPair,
        onBackPressed,
        { pair -> onSelected(pair.first, pair.second) },
        { pair ->
            selectedPair = pair
        },
        { showQuitAlertDialog = true }
    )

    // Dismissing the dialog only clears the flag. Confirming hands control to onDismissSetup.
    if (showQuitAlertDialog) {
        QuitConfirmationAlertDialog.Compose(
            QuitConfirmationAlertDialog.Type.QuitDeviceSetupAfterRegistration,
            { showQuitAlertDialog = false },
            onDismissSetup
        )
    }

    // System back goes to the same callback as the top bar arrow.
    BackHandler {
        onBackPressed()
    }
}

/**
 * Holds no state of its own; the list, the selection and all reactions are supplied by the caller.
 */
@Composable
private fun ExistingRemoteDeviceContent(
    list: List<Pair<String, String>>,
    selectedPair: Pair<String, String>?,
    onBackPressed: () -> Unit,
    onContinue: (Pair<String, String>) -> Unit,
    onItemSelected: (Pair<String, String>) -> Unit,
    onClose: () -> Unit
) {
    MainTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.device_select_existing_remote_device_title),
                    navIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = onBackPressed,
                    trailingIcon = Icons.XMARK.resId,
                    onTrailingClick = onClose
                )
            },
            bottomBar = {
                PelneTroButtonDock {
                    // Enabled depends only on the list being non-empty. With a null selection, a
                    // click does nothing.
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.common_core_continue),
                        enabled = list.isNotEmpty(),
                        onClick = {
                            selectedPair?.let {
                                // selectedPair is a read-only parameter, so the null check above
                                // lets it be passed as non-null.
                                onContinue(selectedPair)
                            }
                        }
                    )
                }
            },
            content = { padding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(padding),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = MainTheme.dimens.spacing16, top = MainTheme.dimens.spacing28, end = MainTheme.dimens.spacing16),
                        text = stringResource(R.string.device_select_existing_remote_device_description),
                        textAlign = TextAlign.Center
                    )
                    // A row counts as selected when its pair equals selectedPair, meaning both its
                    // id and its serial match.
                    RemoteDeviceList(
                        list = list,
                        isSelected = { it == selectedPair },
                        onItemSelected = onItemSelected
                    )
                }
            })
    }
}

@Composable
private fun RemoteDeviceList(
    list: List<Pair<String, String>>,
    isSelected: (Pair<String, String>) -> Boolean,
    onItemSelected: (Pair<String, String>) -> Unit
) {
    LazyColumn(
        modifier = Modifier.padding(top = MainTheme.dimens.spacing28)
    ) {
        addRemoteDeviceItems(
            list = list,
            isSelected = isSelected,
            onItemSelected = onItemSelected
        )
    }
}

private fun LazyListScope.addRemoteDeviceItems(
    list: List<Pair<String, String>>,
    isSelected: (Pair<String, String>) -> Boolean,
    onItemSelected: (Pair<String, String>) -> Unit
) {
    // Rows are keyed by device id. Lazy lists need unique keys, so ids must be distinct across
    // bridges and hubs.
    items(list.size, key = { list[it].first }) { idx ->
        val data = list[idx]
        // The row shows the serial. The selected flag from the radio item is ignored, so a tap
        // always selects this row.
        PelneTroRadioItem(
            title = data.second,
            isSelected = isSelected(data),
            onSelected = { selected ->
                onItemSelected(data)
            }
        )
    }
}
