/*
 * Shows the success page after the lock's firmware update: a titled top bar, the product image
 * from the device resources result, and a bottom dock whose continue button calls onLetsGoClicked.
 */
package com.brabefen.luna.ui.setup.lock.ota

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.model.deviceResourceModel.DeviceResourcesResponse
import com.brabefen.luna.ui.common.ProductImage
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/** The lock's firmware is up to date: its product image under the title, one button on to the setup. */
@Composable
fun UpdateCompletedScreen(
    onLetsGoClicked: () -> Unit,
    serialNumber: AuResult<DeviceResourcesResponse>?,
) {
    // An empty handler swallows back presses, so the continue button is the only way on.
    BackHandler { }
    Column(modifier = Modifier.fillMaxSize()) {
        PelneTroTopBar(stringResource(id = R.string.lock_setup_firmware_has_been_updated))
        // The image URL is null when serialNumber is null, has no value, or has no main image
        // URLs.
        ProductImage(productImage = serialNumber?.valueOrNull()?.mainImageUrls?.productImage)
        // The empty weighted column takes the leftover height, which pushes the button dock to the
        // bottom.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) { }
        PelneTroButtonDock {
            PelneTroPrimaryButton(text = stringResource(id = R.string.button_continue), onClick = onLetsGoClicked)
        }
    }
}
