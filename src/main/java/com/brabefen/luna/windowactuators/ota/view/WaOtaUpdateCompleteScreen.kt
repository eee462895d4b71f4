/*
 * Shows the last screen of the update flow: a titled success message with one Done button. That
 * button calls onFinishActivity to close the flow.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.windowactuators.ota.viewmodel.WaOtaUpdateViewModel

/** The end of the update: every device is up to date; the button closes the flow. */
@Composable
fun WaOtaUpdateCompleteScreen(
    activityViewModel: WaOtaUpdateViewModel,
    controller: NavController,
    onFinishActivity: () -> Unit,
) {
    // All text comes from string resources, so the wording follows the device's language settings.
    SingleButtonInformationScreen(
        title = stringResource(R.string.ota_ui_title_available_updates),
        infoMessage = stringResource(R.string.ota_update_success_message),
        primaryButtonText = stringResource(R.string.done),
        onPrimaryButtonClick = onFinishActivity,
    )
}
