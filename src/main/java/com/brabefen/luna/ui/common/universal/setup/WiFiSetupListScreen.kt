/*
 * Lays out a list of network names over a bottom column of actions and holds no state: every
 * choice goes back through a callback. The dialog flag and its change callback form a pair that
 * the caller owns. Each dialog button and an outside dismiss report false, and only the confirm
 * button then calls onAskLocationPermission. The bottom column changes with allowRefresh and with
 * whether onOpenWifiSettings is given, while the manual-entry button is always there.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The Wi-Fi networks a device can join, one row each ([signalIcons], when given, holds each row's signal icon at the
 * same index). Choosing a row hands its name on; the last action is for a network that isn't listed. While
 * [permissionDialogVisible], a dialog asks for the location permission a Wi-Fi scan needs.
 */
@Composable
fun WiFiSetupListScreen(
    title: String = stringResource(R.string.wifi_network_list_title),
    networkList: List<String>,
    signalIcons: List<Int?>? = null,
    allowRefresh: Boolean = true,
    permissionDialogVisible: Boolean = false,
    onPermissionDialogVisibleChange: (Boolean) -> Unit = {},
    onAskLocationPermission: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onOpenWifiSettings: (() -> Unit)? = null,
    onClose: () -> Unit = {},
    onNetworkSelected: (String) -> Unit,
    onNoOptionsFound: () -> Unit = {},
) {
    // The dialog is composed outside MainTheme, so it takes whatever theme surrounds this screen
    // rather than the one wrapped around the Scaffold below.
    if (permissionDialogVisible) {
        PelneTroAlertDialog(
            title = stringResource(R.string.dialog_missing_permission_title_default),
            text = stringResource(R.string.dialog_missing_permission_content_default),
            leftButtonText = stringResource(R.string.button_android_dialog_cancel_message),
            rightButtonText = stringResource(R.string.common_continue_button),
            onDismissRequest = { onPermissionDialogVisibleChange(false) },
            onLeftClick = { onPermissionDialogVisibleChange(false) },
            onRightClick = {
                onPermissionDialogVisibleChange(false)
                onAskLocationPermission()
            }
        )
    }
    MainTheme {
        Scaffold(
            topBar = { PelneTroTopBar(title = title, navIcon = Icons.XMARK.resId, onNavClick = onClose) },
            bottomBar = {
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                    // With allowRefresh false there is no primary button, and the column holds
                    // only tertiary buttons.
                    if (allowRefresh) {
                        PelneTroPrimaryButton(text = stringResource(R.string.setup_on_another_network), onClick = onRefresh)
                    }
                    // A null onOpenWifiSettings removes this button instead of showing one that
                    // does nothing.
                    onOpenWifiSettings?.let { PelneTroTertiaryButton(text = stringResource(R.string.app_settings), onClick = it) }
                    PelneTroTertiaryButton(text = stringResource(R.string.wifi_manually_add), onClick = onNoOptionsFound)
                }
            }
        ) { padding ->
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Rows are identified by position, not by name, and signalIcons is read at the
                // same index. A shorter or null icon list leaves the remaining rows without an
                // icon: three networks and two icons give the third row a null icon.
                itemsIndexed(networkList) { index, network ->
                    PelneTroListItem(
                        title = network,
                        icon = signalIcons?.getOrNull(index),
                        onClick = { onNetworkSelected(network) }
                    )
                }
            }
        }
    }
}
