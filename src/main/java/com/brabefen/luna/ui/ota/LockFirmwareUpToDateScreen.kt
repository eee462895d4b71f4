/*
 * Tells the user the lock firmware is already current, with a single Done button.
 */
package com.brabefen.luna.ui.ota

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.HeroIconScreen

@Composable
fun LockFirmwareUpToDateScreen(
    onComplete:()->Unit,
){
    // The Done button calls onComplete, so leaving this screen is up to the caller's callback.
    HeroIconScreen(
        title = stringResource(R.string.dfu_fwu_firmware_up_to_date_title),
        message =  stringResource(R.string.dfu_fwu_firmware_up_to_date_description),
        primaryButtonText = stringResource(R.string.action_done),
        onPrimaryButtonClick = onComplete,
    )
}
