/*
 * Shows a camera's battery status as an icon, picking the icon from the battery level and the
 * charging flag. BatteryIndicator asks getBatteryIcon for an icon and draws nothing when it gets
 * null, which happens for NoBattery whether charging or not.
 */
package com.brabefen.luna.cameras.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
public fun BatteryIndicator(
    modifier: Modifier = Modifier,
    batteryLevel: CameraDisplayOptions.BatteryLevel,
    charging: Boolean,
    solarPowered: Boolean = false
) {
    val icon = getBatteryIcon(batteryLevel, charging, solarPowered)
    icon?.let { iconResource ->
        val tint = if (batteryLevel == CameraDisplayOptions.BatteryLevel.Low) {
            MainTheme.colors.contentNegative
        } else {
            MainTheme.colors.contentInversePrimary
        }
        PelneTroIcon(
            modifier = modifier,
            icon = iconResource,
            tint = tint
        )
    }
}

public fun getBatteryIcon(level: CameraDisplayOptions.BatteryLevel, charging: Boolean, isSolarPowered: Boolean): Icons? {
    // The charging flag picks between the charging and plain icon sets, and the level then picks
    // the icon within that set.
    return when {
        charging -> when(level) {
            CameraDisplayOptions.BatteryLevel.Full -> Icons.BATTERY_CHARGING_FULL
            CameraDisplayOptions.BatteryLevel.Half -> Icons.BATTERY_CHARGING_HALF
            CameraDisplayOptions.BatteryLevel.Low -> Icons.BATTERY_CHARGING_LOW
            CameraDisplayOptions.BatteryLevel.Sufficient -> Icons.BATTERY_CHARGING_SUFFICIENT
            // With no battery there is no icon to show, so the caller renders nothing even if
            // charging is reported.
            CameraDisplayOptions.BatteryLevel.NoBattery -> null
        }
        !charging -> when (level) {
            CameraDisplayOptions.BatteryLevel.Full -> Icons.BATTERY_FULL
            CameraDisplayOptions.BatteryLevel.Half -> Icons.BATTERY_HALF
            CameraDisplayOptions.BatteryLevel.Low -> Icons.BATTERY_LOW
            CameraDisplayOptions.BatteryLevel.Sufficient -> Icons.BATTERY_SUFFICIENT
            CameraDisplayOptions.BatteryLevel.NoBattery -> null
        }
        else -> throw NoWhenBranchMatchedException()
    }
}
