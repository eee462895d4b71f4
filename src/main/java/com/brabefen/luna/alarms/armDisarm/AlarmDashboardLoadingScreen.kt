/*
 * Shows a full-screen loading view, with a centered progress spinner and localized loading text
 * over the theme's disabled background colour.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.MainTheme

@Composable
internal fun AlarmDashboardLoadingScreen() {
    // fillMaxSize makes the box cover all the space the parent allows, so the centered spinner
    // sits in the middle of the screen area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MainTheme.colors.backgroundDisabled),
        contentAlignment = Alignment.Center
    ) {
        PelneTroProgressSpinner(loadingText = stringResource(R.string.alarm_dashboard_loading))
    }
}
