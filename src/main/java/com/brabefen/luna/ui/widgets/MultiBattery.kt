/*
 * Draws two battery indicators side by side in a centred Compose Row: first the secondary battery,
 * then a spacing24 gap, then the primary battery. Each indicator is an icon followed by a label in
 * the same colour, and the battery type picks both. setComposeViewToLockFragment installs this row
 * as the content of a ComposeView that already exists.
 */
package com.brabefen.luna.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.black
import com.pelnetro.design.theme.gray300
import com.pelnetro.design.theme.red400

@Composable
fun MultiBattery(primaryBatteryType: PrimaryBatteryType, primaryBatteryText: String, secondaryBatteryType: SecondaryBatteryType, secondaryBatteryText: String) {
    Row(modifier = Modifier
                       .fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically) {

        // The secondary battery uses the small icon set. FULL and MEDIUM are black, and LOW and
        // CRITICAL are red400. For example, LOW with text "15%" shows the small low icon with a
        // red "15%" label. UNKNOWN ignores secondaryBatteryText and shows the unavailable string.
        when (secondaryBatteryType) {
                       SecondaryBatteryType.FULL -> BatteryView(Icons.BATTERY_SMALL_FULL, black, secondaryBatteryText)
                       SecondaryBatteryType.MEDIUM -> BatteryView(Icons.BATTERY_SMALL_MEDIUM, black, secondaryBatteryText)
                       SecondaryBatteryType.LOW -> BatteryView(Icons.BATTERY_SMALL_LOW, red400, secondaryBatteryText)
                       SecondaryBatteryType.CRITICAL -> BatteryView(Icons.BATTERY_SMALL_CRITICAL, red400, secondaryBatteryText)
                       SecondaryBatteryType.UNKNOWN -> BatteryView(Icons.BATTERY_SMALL_UNKNOWN, gray300, stringResource(R.string.watch_unavailable))
        }

        Spacer(Modifier.width(MainTheme.dimens.spacing24))

        when(primaryBatteryType) {
                       PrimaryBatteryType.FULL -> BatteryView(Icons.BATTERY_LARGE_FULL, black, primaryBatteryText)
                       PrimaryBatteryType.MEDIUM -> BatteryView(Icons.BATTERY_LARGE_MEDIUM, black, primaryBatteryText)
                       PrimaryBatteryType.LOW -> BatteryView(Icons.BATTERY_LARGE_LOW, red400, primaryBatteryText)
                       PrimaryBatteryType.CRITICAL -> BatteryView(Icons.BATTERY_LARGE_CRITICAL, red400, primaryBatteryText)
                       // Primary UNKNOWN uses BATTERY_ERROR rather than a large-set unknown icon,
                       // and it also replaces the supplied text with the unavailable string.
                       PrimaryBatteryType.UNKNOWN -> BatteryView(Icons.BATTERY_ERROR, gray300, stringResource(R.string.watch_unavailable))
        }
    }
}

/**
 * BatteryView has no container of its own. Its icon, spacer and label go straight into the
 * caller's Row as separate siblings.
 */
@Composable
fun BatteryView(batteryIcon: Icons, batteryColor: Color, value: String) {
    PelneTroIcon(icon = batteryIcon,
                 modifier = Modifier.size(MainTheme.dimens.spacing32),
                 tint = batteryColor)

    Spacer(modifier = Modifier.width(MainTheme.dimens.spacing8))

    // The label takes the icon's tint, so the text and the icon always show one colour.
    PelneTroLabelSmallText(text = value,
                           color = batteryColor)
}

fun setComposeViewToLockFragment(composeView: ComposeView, primaryBatteryType: PrimaryBatteryType, primaryBatteryText: String, secondaryBatteryType: SecondaryBatteryType, secondaryBatteryText: String) {
    // Calling this again replaces the earlier content, so a new battery state is shown by calling
    // it again with the new values.
    composeView.setContent {
        MultiBattery(primaryBatteryType, primaryBatteryText, secondaryBatteryType, secondaryBatteryText)
    }
}
