/*
 * Shows a guest the notice that a panic or fire alarm has gone off: an icon above centred text.
 * The same isPanic flag picks both the icon and the message. Weighted spacers above and below set
 * where the content sits vertically.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun AlarmDashboardPanicOrFireAlarmTriggeredForGuest(isPanic: Boolean) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Leftover height is split 0.6 to 0.8 between the two spacers. For example, 700dp spare
        // gives 300dp above and 400dp below, which places the content slightly above centre.
        Spacer(Modifier.weight(0.6f))

        // Panic shows the panic-button icon, and any other case shows the triangle. Both use the
        // negative background colour.
        PelneTroIcon(
            image = if (isPanic) Icons.PANIC_BUTTON else Icons.EXCLAMATION_TRIANGLE,
            modifier = Modifier
                .padding(bottom = MainTheme.dimens.spacing16)
                .size(MainTheme.dimens.spacing80),
            tint = MainTheme.colors.backgroundNegative,
        )

        // The text is centred and padded on each side so that long messages wrap within the
        // screen.
        PelneTroParagraphMediumText(
            text = if (isPanic) stringResource(R.string.label_panic_alarm_message) else stringResource(R.string.label_fire_alarm_message),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing16)
        )

        Spacer(Modifier.weight(0.8f))
    }
}
