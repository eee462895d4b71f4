/*
 * Shows the ways a lock can get on Wi-Fi as radio items and hands the picked one to optionClick
 * when Continue is tapped. The list of options is rebuilt from the view model's LiveData on every
 * recomposition. The selection lives in remembered Compose state, so it survives recompositions
 * but not this composable leaving composition. Back, close and the chosen option are all handed
 * out through the callbacks.
 */
package com.brabefen.luna.ui.setup.lock.wifiSetup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.setup.chooseWifi.viewmodel.ChooseWifiOptionViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.utils.viewmodel.successOrNull
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The ways the lock can get on Wi-Fi: its own Wi-Fi when it has it, one of the user's bridges or hubs when
 * there are any, or a new bridge. Continue hands the chosen way on.
 */
@Composable
fun SetupWifiOptionsScreen(
    viewModel: ChooseWifiOptionViewModel,
    backClick: () -> Unit,
    onClose: () -> Unit,
    optionClick: (SetupWifiOption) -> Unit,
) {
    // observeAsState starts at null, so state stays null until the view model's LiveData holds a
    // value.
    val state: ViewModelResult<ChooseWifiOptionViewModel.ViewState>? by viewModel.viewSetupWiFiOption.observeAsState()
    // property is null when successOrNull gives null or when the success holds a different
    // ViewState; both conditional options below then drop out.
    val property = state?.successOrNull() as? ChooseWifiOptionViewModel.ViewState.ChooseWifiProperty
    // listOfNotNull keeps this order and drops each option whose takeIf failed; SETUP_NEW_BRIDGE
    // is always kept, so the list is never empty. For example, hasIntegratedWifi false,
    // showExistBridge false and one hub give CONNECT_EXISTING_REMOTE_DEVICE, then
    // SETUP_NEW_BRIDGE.
    val options = listOfNotNull(
        SetupWifiOption.USE_BUILT_IN_WIFI.takeIf { property?.hasIntegratedWifi == true },
        SetupWifiOption.CONNECT_EXISTING_REMOTE_DEVICE.takeIf { property != null && (property.showExistBridge || property.hubs.isNotEmpty()) },
        SetupWifiOption.SETUP_NEW_BRIDGE,
    )
    // Starts with nothing chosen, which keeps Continue disabled until a radio item is tapped.
    var selected by remember { mutableStateOf<SetupWifiOption?>(null) }

    MainTheme {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.title_set_up_wi_fi),
                    navIcon = Icons.ARROW_LEFT.resId,
                    onNavClick = backClick,
                    trailingIcon = Icons.XMARK.resId,
                    onTrailingClick = onClose
                )
            },
            bottomBar = {
                PelneTroButtonDock {
                    PelneTroPrimaryButton(
                        text = stringResource(R.string.common_core_continue),
                        enabled = selected != null,
                        onClick = { selected?.let(optionClick) }
                    )
                }
            },
            content = { padding ->
                Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                    // Each option's value is used as the string resource for its title; tapping
                    // one replaces any earlier choice.
                    options.forEach { option ->
                        PelneTroRadioItem(
                            title = stringResource(option.value),
                            isSelected = option == selected,
                            onSelected = { selected = option }
                        )
                    }
                }
            })
    }
}
