package com.brabefen.luna.orchestra.components

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.listItem.PelneTroListItem

// Sample list item content
internal val ihsGenericErrorLambda: @Composable () -> Unit = {
    PelneTroListItem(title = "hej")
}
