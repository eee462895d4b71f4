/*
 * Renders sample alert body content: three list items between two vertical spacers, and only the
 * first has secondary text and an end icon. Because it extends ColumnScope, it can only be called
 * inside a Column's content.
 */
package com.pelnetro.design.composables.alerts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons

object AlertSampleContent {
    @Composable
    fun ColumnScope.AlertContent() {
        PelneTroVerticalSpacer16()
        PelneTroListItem(
            content = "Hello 1",
            subContent = "Good",
            endIconResId = Icons.SIGNAL_BARS_4.resId
        )
        PelneTroListItem(
            content = "Hello 2"
        )
        PelneTroListItem(
            content = "Hello 3"
        )
        PelneTroVerticalSpacer16()
    }
}
