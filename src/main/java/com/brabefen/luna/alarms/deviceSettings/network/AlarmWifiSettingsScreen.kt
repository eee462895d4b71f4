/*
 * Renders the Wi-Fi settings screen for an alarm device from a nullable network information
 * response. It shows three rows: the network SSID, the signal level and a Wi-Fi password entry.
 * Navigation is handed to the caller, with the top bar's back icon calling onNavigateBack and the
 * password row calling onWifiPasswordClicked.
 */
package com.brabefen.luna.alarms.deviceSettings.network

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * The screen keeps no state: everything comes from response and the two callbacks. When response
 * or its signal level is null, the signal row shows the none string and no trailing icon.
 */
@Composable
internal fun AlarmWifiSettingsScreen(
    onNavigateBack: () -> Unit,
    onWifiPasswordClicked: () -> Unit,
    response: NetworkInformationResponse?,
) {
    // Everything is drawn inside MainTheme, whose colors the signal row reads for its icon tint.
    MainTheme {
        Surface {
            // Scaffold passes its content padding as it, which the Column applies so the rows are
            // not drawn under the top bar.
            Scaffold(topBar = {
                PelneTroTopBar(
                    titleText = stringResource(R.string.wifiSettings),
                    startIconRes = Icons.ARROW_LEFT.resId,
                    onBackClick = onNavigateBack
                )
            }) {
                Column(
                    modifier = Modifier.padding(it),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroVerticalSpacer16()
                    val networkDetails = stringResource(R.string.networkDetails)
                    // A null response yields a null SSID, which the first row treats the same as a
                    // blank one.
                    val wifiSsid = response?.wifiSsid
                    val placeholder = stringResource(R.string.placeHolderText)
                    // Falls back to the placeholder when the SSID is missing or blank
                    PelneTroListItem(
                        title = networkDetails,
                        mainText = if (wifiSsid.isNullOrBlank()) placeholder else wifiSsid
                    )

                    // Wi-Fi signal level
                    PelneTroListItem(
                        title = stringResource(R.string.settings_device_details_signal_strength_title),
                        subtitle = stringResource(response?.wifiSignalLevel?.stringResId ?: R.string.none),
                        trailingIcon = response?.wifiSignalLevel?.iconResId,
                        trailingIconTint = MainTheme.colors.contentSecondary
                    )

                    // WiFi Password section
                    PelneTroListItem(
                        title = stringResource(R.string.wifiPassword),
                        onClick = onWifiPasswordClicked
                    )
                }
            }
        }
    }
}
