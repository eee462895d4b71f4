/*
 * Shows a full-screen error view for when no alarm could be loaded, with a warning icon above a
 * message. The column fills the screen with a disabled-style background and centers its children
 * both ways, so the pair sits in the middle on any screen size.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun FailedToLoadAlarmScreen() {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundDisabled),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        PelneTroIcon(
            icon = Icons.EXCLAMATION_CIRCLE,
            modifier = Modifier.size(MainTheme.dimens.spacing64),
            tint = MainTheme.colors.contentPrimary
        )
        // Horizontal padding keeps long text away from the screen edges, and top padding separates
        // it from the icon. TextAlign.Center centers wrapped lines, which the column's alignment
        // alone would not do.
        PelneTroLabelLargeText(
            text = stringResource(id = R.string.alarms__intro__no_alarm_found),
            textAlign = TextAlign.Center,
            modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing64)
                .padding(top = MainTheme.dimens.spacing32)
        )
    }
}
