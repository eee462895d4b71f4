/*
 * Shows a progress screen while a device registers and swallows back presses as long as it is
 * composed, so the user cannot leave that step; callers may change the subtitle and image scaling.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.ui.common.ProgressScreen
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val logger: Logger = LoggerFactory.getLogger("DeviceRegistrationScreen")
@Composable
fun DeviceRegistrationScreen(
    contentDescription: String ="",
    scale : ContentScale = ContentScale.Fit,
    subtitle : String = stringResource(R.string.sr_lbl_registering_device_subtitle)
) {
    BackHandler {  // disabling back button during device registration
        // A back press only writes this log line; no navigation happens.
        logger.info("Back button disabled when registering device")
    }
    ProgressScreen(
        title = stringResource(R.string.sr_lbl_registering_device),
        subtitle = subtitle,
        contentScale = scale
    )
}
