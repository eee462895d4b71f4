/*
 * Draws the hub chooser from one ViewModelResult: a spinner while loading, an error page whose
 * button reloads, or, on success, the house list, the offer to set up a hub when there are no
 * houses, or nothing while the chosen hub is handed on. The screen keeps no state of its own;
 * every tap goes straight out through a callback, and HouseList only lays out the rows.
 */
package com.brabefen.luna.alarms.devices.choosehub

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The houses whose hub a new device can join, one row each; with no hub, a way to set one up. Once a house's hub
 * took the device, [onAddedDeviceUsesHub] hands that hub on.
 */
@Composable
fun ChooseHubScreen(
    viewState: ViewModelResult<ChooseHubViewModel.ChooseHubScreenModel>,
    onBackClicked: () -> Unit,
    onAddHubClicked: () -> Unit,
    reloadAlarms: () -> Unit,
    onAddDeviceToAlarmHub: (UserHouse) -> Unit,
    onAddedDeviceUsesHub: (AlarmHub) -> Unit,
) {
    // Each ViewModelResult case draws a full screen, so only one of spinner, error or content
    // shows at a time.
    when (viewState) {
        is ViewModelResult.Processing -> ProgressSpinnerModalDefaultText()
        is ViewModelResult.Failure -> ErrorScreen(
            title = stringResource(R.string.alarm_devices_error),
            message = stringResource(R.string.alarm_devices_no_devices_listed),
            buttonText = stringResource(R.string.try_again),
            showBackButton = true,
            onBackClick = onBackClicked,
            onPrimaryButtonClick = reloadAlarms,
        )
        is ViewModelResult.Success -> {
            val model = viewState.value
            val hub = model.addedDeviceHub
            // Order matters: a set addedDeviceHub wins even when houses are present, and that
            // branch draws nothing, so the list disappears while the hub is handed on.
            when {
                // LaunchedEffect keyed on the hub runs the callback once per distinct hub rather
                // than on every recomposition; a new hub value cancels and restarts it.
                hub != null -> LaunchedEffect(hub) { onAddedDeviceUsesHub(hub) }
                // isNullOrEmpty sends a null house list and an empty one alike to the hub setup
                // offer; the same string serves as its title and button label.
                model.houses.isNullOrEmpty() -> SingleButtonInformationScreen(
                    title = stringResource(R.string.quit_dialog_setup_hub),
                    infoMessage = stringResource(R.string.quit_dialog_hub_setup_description),
                    showBackIcon = true,
                    primaryButtonText = stringResource(R.string.quit_dialog_setup_hub),
                    onBackClick = onBackClicked,
                    onPrimaryButtonClick = onAddHubClicked,
                )
                else -> HouseList(model.houses, onBackClicked, onAddDeviceToAlarmHub)
            }
        }
    }
}

@Composable
private fun HouseList(houses: List<UserHouse>, onBackClicked: () -> Unit, onHouseClicked: (UserHouse) -> Unit) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Scaffold's inner padding is applied to the Column so the text and rows start
            // below the top bar.
            Scaffold(topBar = {
                PelneTroTopBar(
                    title = stringResource(R.string.alarm_choose_hub_title),
                    navigationIcon = Icons.ARROW_LEFT.resId,
                    onNavigationClick = onBackClicked,
                )
            }) { padding ->
                Column(modifier = Modifier.padding(padding).fillMaxSize()) {
                    PelneTroParagraphMediumText(
                        text = stringResource(R.string.alarm_choose_hub_body),
                        modifier = Modifier.padding(MainTheme.dimens.spacing16),
                    )
                    houses.forEach { house ->
                        PelneTroListItem(
                            title = house.houseName,
                            icon = Icons.DEVICE_ALARM_HUB.resId,
                            onClick = { onHouseClicked(house) },
                        )
                    }
                }
            }
        }
    }
}
