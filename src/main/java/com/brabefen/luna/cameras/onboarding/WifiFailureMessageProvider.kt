/*
 * Supplies custom text for a Wi-Fi setup failure. Only BATTERY_TOO_LOW maps to a string resource,
 * and every other type returns null.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R as SR
import com.brabefen.luna.ui.common.universal.setup.WifiFailureType

object WifiFailureMessageProvider {

    @Composable
    fun failureMessage(wifiFailureType: WifiFailureType): String? {
        return if (wifiFailureType == WifiFailureType.BATTERY_TOO_LOW) {
            stringResource(SR.string.wifi_setup_error_battery_low)
        } else {
            null
        }
    }
}
