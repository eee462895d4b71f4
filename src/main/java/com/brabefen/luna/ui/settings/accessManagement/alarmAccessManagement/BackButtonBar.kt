/*
 * Shows a design-system top bar with the localized "back" label and a left-arrow icon, and hands
 * each back tap to the onBack callback supplied when the bar is built.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class BackButtonBar(
    private val onBack: () -> Unit
) {
    @Composable
    fun Content() {
        PelneTroTopBar(
            text = stringResource(R.string.back),
            icon = Icons.ARROW_LEFT.resId,
            onBack = onBack
        )
    }
}
