package com.brabefen.luna.orchestra.components

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroListItem

// Sample error code and error mode rows
internal val errorScreensSampleRows: @Composable () -> Unit = {
    PelneTroVerticalSpacer16()
    PelneTroListItem(title = "Error code", subtitle = "1234567890")

    PelneTroListItem(title = "Error mode", subtitle = "3")
}
