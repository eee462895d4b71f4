/*
 * Lays out the device-found page: a top bar, then a scrolling middle with the device's details,
 * then a button area below it. The screen holds no state of its own. The caller supplies the
 * device data, the loading flag and whether to offer the already-installed option, and gets clicks
 * back through the callbacks.
 */
package com.brabefen.luna.ui.setup.issNewDeviceSetup.deviceFound

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

/**
 * The device a serial number belongs to: its image, name, serial and introduction, a button to begin
 * its setup and, where the device's installation is optional, one to say it is already installed.
 * Each button hands its label to its callback (the analytics name the button by it). While loading,
 * a spinner replaces the buttons.
 */
@Composable
fun DeviceFoundScreen(
    onCloseClick: () -> Unit,
    serialNumber: String,
    deviceImageUrl: String?,
    deviceName: String?,
    publicIntroductionText: String?,
    onContinueClick: (String) -> Unit,
    onDeviceInstalledClick: (String) -> Unit,
    isLoading: Boolean,
    shouldShowInstallationOptional: Boolean,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        PelneTroTopBar(
            title = stringResource(R.string.device_found_title),
            navIcon = R.drawable.ic_close,
            onNavClick = onCloseClick
        )
        // weight(1f) gives the middle the height left over by the top bar and the button area.
        // Long introduction text then scrolls while the buttons stay in view.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            ProductImage(modifier = Modifier.fillMaxWidth().height(200.dp), imageUrl = deviceImageUrl)
            // A null name shows as empty text. The Text is still laid out, so the 16 dp gaps on
            // its sides remain.
            Text(text = deviceName.orEmpty(), textAlign = TextAlign.Center)
            // The serial number is formatted into the localized string resource, not shown alone.
            Text(text = stringResource(R.string.device_found_serial_number, serialNumber), textAlign = TextAlign.Center)
            Text(text = publicIntroductionText.orEmpty(), textAlign = TextAlign.Center)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // While loading, no button is composed, so no further click can arrive until the
            // caller clears the flag.
            if (isLoading) {
                CircularProgressIndicator()
            } else {
                // The label is resolved during composition, because stringResource cannot be
                // called inside onClick. The lambda captures the resolved text.
                val continueLabel = stringResource(R.string.continue_button)
                PelneTroPrimaryButton(text = continueLabel, onClick = { onContinueClick(continueLabel) })
                if (shouldShowInstallationOptional) {
                    // This label is only resolved when the option is shown.
                    val installedLabel = stringResource(R.string.device_found_already_installed_button)
                    PelneTroSecondaryButton(text = installedLabel, onClick = { onDeviceInstalledClick(installedLabel) })
                }
            }
        }
    }
}
