/*
 * Lays out a padded centred label, then a centred paragraph, then a run of numbered list items.
 * Because draw is an extension on ColumnScope, it can only be called inside a caller's Column, and
 * that Column stacks these pieces vertically.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.listItem.PelneTroListItem

class DynamicButtonBodyContent {
    @Composable
    fun ColumnScope.draw() {
        Column(
            modifier = Modifier
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.Top),
            horizontalAlignment = Alignment.Start
        ) {

            PelneTroLabelMediumText(
                modifier = Modifier.fillMaxWidth(),
                text = "infoMessage",
                textAlign = TextAlign.Center
            )
        }

        // This sits after the inner Column closes, so it and the list items go straight into the
        // caller's column, outside the 16 dp padding.
        PelneTroParagraphMediumText(
            modifier = Modifier.fillMaxWidth(),
            text = "it1",
            textAlign = TextAlign.Center
        )

        // The range 0..20 is inclusive, so this makes 21 items numbered 0 through 20.
        for (it in 0..20) {
            PelneTroListItem(
                title = "List item $it", subtitle = "$it is the number"
            )
        }
    }

    companion object {
        val instance = DynamicButtonBodyContent()
    }
}
