/*
 * Draws a round icon button with an optional countdown indicator layered on it inside a
 * top-centered Box. Icon, click, outline, add-on text and enabled state go only to
 * PelneTroRoundIconButton, while progress and the two colors go only to the indicator.
 */
package com.brabefen.luna.ui.common.components

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.brabefen.luna.alarms.armDisarm.CountDownIndicator
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun RoundCountdownButton(
    modifier: Modifier,
    icon: Icons,
    onClick: () -> Unit,
    outlineButton: Boolean = false,
    iconAddOn: String?,
    isEnabled: Boolean = true,
    showProgress: Boolean = true,
    progress: Float = 0f,
    progressBarColor: Color = MainTheme.colors.backgroundSecondary,
    strokeColor: Color = MainTheme.colors.backgroundAccent
) {
    // The button and indicator share one Box and the same modifier, so the indicator is laid over
    // the button and aligned at top center.
    Box(
        contentAlignment = Alignment.TopCenter
    ) {
        PelneTroRoundIconButton(
            modifier = modifier,
            outlineButton = outlineButton,
            icon = icon,
            onClick = onClick,
            iconAddOn = iconAddOn,
            enabled = isEnabled
        )

        // A disabled button never shows progress, even when showProgress is true.
        if (isEnabled && showProgress) {
            // Arguments are passed by position, so their order must match CountDownIndicator's
            // parameters.
            CountDownIndicator(
                modifier,
                progress,
                3.dp,
                progressBarColor,
                strokeColor,
            )
        }
    }
}
