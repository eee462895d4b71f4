package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/** The screen's main button; it takes no tap while the screen is busy. */
@Composable
fun WindowPrimaryButton(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    text: String,
    isProcessing: Boolean,
    onClick: () -> Unit,
) {
    PelneTroPrimaryButton(modifier = modifier, text = text, enabled = enabled && !isProcessing, onClick = onClick)
}

/** A bridge the lock can be connected to; an offline one can't be chosen. */
@Composable
fun RemoteBridgeDeviceCard(title: String, description: String, status: Boolean, isSelected: Boolean, onClick: () -> Unit) =
    RemoteDeviceCard(title, description, status, isSelected, onClick)

/** A window actuator hub the lock can be connected to; an offline one can't be chosen. */
@Composable
fun RemoteHubDeviceCard(title: String, description: String, status: Boolean, isSelected: Boolean, onClick: () -> Unit) =
    RemoteDeviceCard(title, description, status, isSelected, onClick)

@Composable
private fun RemoteDeviceCard(title: String, description: String, online: Boolean, selected: Boolean, onClick: () -> Unit) {
    PelneTroRadioItem(title = title, description = description, selected = selected, enabled = online, onClick = onClick)
}
