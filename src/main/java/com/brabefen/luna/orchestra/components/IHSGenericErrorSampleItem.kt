package com.brabefen.luna.orchestra.components

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.listItem.PelneTroListItem

// Sample list item content
internal val ihsGenericErrorSampleItem: @Composable () -> Unit = {
    PelneTroListItem(title = "hej")
}
