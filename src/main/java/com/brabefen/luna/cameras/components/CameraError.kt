/*
 * Renders a centred error overlay for a camera view: an icon, the message text and, when
 * showButton is set, a retry button that calls onButtonClick. The background depends on
 * isDefaultImage, and the icon, text and button all share the inverse-primary content colour so
 * they stay readable on either background. The caller's modifier goes on the outer Box, so the
 * caller sets the overlay's size and placement.
 */
package com.brabefen.luna.cameras.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroDestructiveButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Displays an error with optional button
 */
@Composable
public fun CameraError(
    modifier: Modifier,
    message: String,
    showButton: Boolean = true,
    textStyle: TextStyle = MainTheme.typography.labelMedium,
    onButtonClick: () -> Unit = {},
    isDefaultImage: Boolean,
    icon: Icons? = Icons.EXCLAMATION_CIRCLE
) {
    // When isDefaultImage is true, the overlay colour is used. Otherwise the primary content
    // colour is used.
    val color = if (isDefaultImage) {
        MainTheme.colors.backgroundOverlay
    } else {
        MainTheme.colors.contentPrimary
    }
    Box(
        modifier = modifier.background(color),
        contentAlignment = Alignment.Center
    ) {
        // The Box centres the whole column. Inside it, Top arrangement keeps icon, text and button
        // packed together rather than spread out.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is sized to spacing20. The icon may be null when the caller passes null.
            PelneTroIcon(
                modifier = Modifier.size(MainTheme.dimens.spacing20),
                icon = icon,
                tint = MainTheme.colors.contentInversePrimary
            )
            PelneTroVerticalSpacer12()
            Text(
                text = message,
                color = MainTheme.colors.contentInversePrimary,
                style = textStyle
            )
            // The 24 spacer sits inside this branch, so no gap is left below the message when the
            // button is hidden.
            if(showButton) {
                PelneTroVerticalSpacer24()
                // The container is transparent, so the button shows the overlay behind it,
                // outlined by a 1dp white border with spacing8 corners. It is at least spacing96
                // wide and a fixed 36dp tall, and it is labelled with the retry string.
                PelneTroDestructiveButton(
                    modifier = Modifier
                        .border(1.dp, Color.White, RoundedCornerShape(MainTheme.dimens.spacing8))
                        .widthIn(min = MainTheme.dimens.spacing96)
                        .height(36.dp),
                    text = stringResource(id = R.string.retry),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = MainTheme.colors.contentInversePrimary),
                    onClick = onButtonClick
                )
            }
        }
    }
}
