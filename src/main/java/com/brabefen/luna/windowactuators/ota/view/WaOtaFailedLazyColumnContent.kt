/*
 * Fills a lazy column with one headline item and then one error row per string, drawing the
 * headline through WaOtaFailedItemContent with the caller's scope and reference.
 */
package com.brabefen.luna.windowactuators.ota.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

internal class WaOtaFailedLazyColumnContent(
    private val list: List<String>,
    private val scope: ConstraintLayoutScope,
    private val reference: ConstrainedLayoutReference
) {
    fun populateList(lazyColumn: LazyListScope) {
        lazyColumn.apply {
            // The headline is added first and unconditionally, so an empty list still shows it on
            // its own.
            item {
                WaOtaFailedItemContent(
                    scope = scope,
                    reference = reference
                ).itemContent(this)
            }
            // Rows keep the list's order with the same error icon and colour; with no key given,
            // they are identified by position.
            items(list) { text ->
                PelneTroCompactItem(
                    text = text,
                    icon = Icons.EXCLAMATION_CIRCLE.resId,
                    iconColor = MainTheme.colors.error
                )
            }
        }
    }
}
