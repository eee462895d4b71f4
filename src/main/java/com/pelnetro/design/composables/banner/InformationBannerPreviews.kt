/*
 * Defines two composable icon slots that draw the same XMARK icon, each filling all the size its
 * parent gives it.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons

internal val informationIcon1: @Composable () -> Unit = {
    PelneTroIcon(
        modifier = Modifier.fillMaxSize(),
        icon = Icons.XMARK,
    )
}

internal val informationIcon2: @Composable () -> Unit = {
    PelneTroIcon(
        modifier = Modifier.fillMaxSize(),
        icon = Icons.XMARK,
    )
}
