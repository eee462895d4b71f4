package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.listItem.PelneTroCompactItem

/** The sheet shown once the module is set up: confirm, look for networks again, or skip. */
@Composable
fun SetupSucceedScreen(
    modifier: Modifier,
    isConfirmEnabled: Boolean,
    onConfirmClick: () -> Unit,
    onCancelClick: () -> Unit,
    onSkipClick: () -> Unit,
) = Column(modifier = modifier) {
    PelneTroParagraphMediumText(text = stringResource(R.string.setup_complete_screen_title))
    PelneTroPrimaryButton(text = stringResource(R.string.ui_default_confirmation), enabled = isConfirmEnabled, onClick = onConfirmClick)
    PelneTroTertiaryButton(text = stringResource(R.string.wifi_dialog_try_again), onClick = onCancelClick)
    PelneTroTertiaryButton(text = stringResource(R.string.skip), onClick = onSkipClick)
}

/** The sheet offering to enter a network by hand: "no nearby network" when the module found none. */
@Composable
fun XmManuallyInputWifiNetworkScreen(
    modifier: Modifier,
    uiState: XmWifiSetupViewModel.WifiConfigureUiState,
    onEntranceTypeSelected: (XmManuallyInputEntranceType) -> Unit,
) = Column(modifier = modifier) {
    PelneTroTertiaryButton(text = stringResource(R.string.enter_manually), onClick = {
        onEntranceTypeSelected(
            if (uiState.xmEmptyWifiList) XmManuallyInputEntranceType.NO_NEARBY_WIFI else XmManuallyInputEntranceType.NO_SCAN_WIFI
        )
    })
}

/** The sheet shown when the module could not be reached or set up. */
@Composable
fun SetupFailedScreen() = Column {
    PelneTroParagraphMediumText(text = stringResource(R.string.failed_to_connect_dialog_title))
    PelneTroParagraphMediumText(text = stringResource(R.string.failed_to_connect_dialog_text))
}

/** The networks the module found; picking one selects it for its password. */
@Composable
fun XmWifiListContentScreen(
    modifier: Modifier,
    uiState: XmWifiSetupViewModel.WifiConfigureUiState,
    onManualSelected: (String) -> Unit,
    onPasswordReceived: (String, String) -> Unit,
) = LazyColumn(modifier = modifier) {
    items(uiState.xmWifiList) { ssid ->
        PelneTroCompactItem(title = ssid, onClick = { onManualSelected(ssid) })
    }
}

/** The picked network, to go on to its password with. */
@Composable
fun WifiListWithPasswordScreen(
    modifier: Modifier,
    ssid: String,
    onPasswordConfirmed: (String, String) -> Unit,
) = Column(modifier = modifier) {
    PelneTroParagraphMediumText(text = ssid)
    PelneTroPrimaryButton(text = stringResource(R.string.xm_wifi_setup_continue), onClick = { onPasswordConfirmed(ssid, "") })
}
