/*
 * Draws the hub kit selector from a ScanningState and sends every user action back through
 * callbacks, holding no state of its own. The serial number field, the list of kits and the scan
 * button are all driven by that state's scanning, searching, searchText and hubKits values.
 */
package com.brabefen.luna.alarms.hub_setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The alarm's product selector: the hub kits found by a scan for hubs nearby or by a typed serial number, each
 * chosen by its hub's serial number and alarm id; help, and leaving the setup.
 */
@Composable
fun SetupAlarmViaProductSelectorScreen(
    backgroundImageUrl: String,
    onCancelSetupClick: () -> Unit,
    onScanForAvailableHub: () -> Unit,
    onTextChangeCallback: (String) -> Unit,
    searchTextField: () -> Unit,
    scanningState: AlarmProductSelectorViewModel.ScanningState,
    onHubKitClick: (String, String) -> Unit,
    launchHelpContent: () -> Unit,
) = MainTheme {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The close icon hands leaving the setup to onCancelSetupClick.
            PelneTroTopBar(title = stringResource(R.string.alarm_hub_selector_title), navIcon = Icons.XMARK.resId, onNavClick = onCancelSetupClick)
            // The weight keeps this middle part scrolling between the top bar and the buttons
            // pinned at the bottom, however many kits are listed.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                ProductImage(imageUrl = backgroundImageUrl)
                // A tap on the serial number button calls searchTextField, which is expected to
                // turn searching on and so swap the button for the field.
                if (scanningState.searching) {
                    // The field shows the state's searchText, so typed text appears only once the
                    // callback has updated the state.
                    TextField(value = scanningState.searchText, onValueChange = onTextChangeCallback,
                        modifier = Modifier.fillMaxWidth().padding(16.dp), label = { Text(stringResource(R.string.alarm_hub_serial_number)) })
                } else {
                    PelneTroTertiaryButton(text = stringResource(R.string.alarm_hub_serial_number), onClick = searchTextField)
                }
                // Shown whenever no scan is running and no kit is listed: before any scan, after a
                // scan that heard no known hub, and when the typed text matches nothing.
                if (!scanningState.scanning && scanningState.hubKits.isEmpty()) {
                    PelneTroParagraphMediumText(text = stringResource(R.string.alarm_hub_selector_none), modifier = Modifier.padding(16.dp))
                }
                // Each row passes the kit's serial number and its alarm id to onHubKitClick.
                scanningState.hubKits.forEach { kit ->
                    PelneTroListItem(title = kit.serial, onClick = { onHubKitClick(kit.serial, kit.alarmId) })
                }
            }
            // Disabled and shown loading while a scan runs, so no new scan starts until the
            // current window ends.
            PelneTroPrimaryButton(text = stringResource(R.string.alarm_hub_selector_scan), isLoading = scanningState.scanning,
                enabled = !scanningState.scanning, onClick = onScanForAvailableHub)
            PelneTroTertiaryButton(text = stringResource(R.string.troubleshooting), onClick = launchHelpContent)
        }
    }
}
