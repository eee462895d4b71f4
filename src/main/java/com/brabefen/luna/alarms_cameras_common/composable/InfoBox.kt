/*
 * The outer padding comes before the background, so the tinted area is inset by the 16 spacing on
 * every side. The inner padding adds 8 above and below the content. infoText defaults to message,
 * so a caller may pass either one; when both are given, infoText is shown.
 */
package com.brabefen.luna.alarms_cameras_common.composable

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.HeaderIcon
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A note on a light accent background, with an information mark before it. Callers name the text [message] or
 * [infoText].
 */
@Composable
fun InfoBox(modifier: Modifier = Modifier, message: String = "", infoText: String = message) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(MainTheme.dimens.spacing16)
            .background(MainTheme.colors.backgroundLightAccent)
            .padding(vertical = MainTheme.dimens.spacing8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The mark uses the accent colour, set against the light accent background.
        HeaderIcon(Icons.CIRCLE_INFO.resId, MainTheme.colors.contentAccent)
        // The end padding keeps the text off the right edge of the tinted area.
        PelneTroParagraphMediumText(modifier = Modifier.padding(end = MainTheme.dimens.spacing16), text = infoText)
    }
}
