/*
 * Renders one lazy-list row for a key/value pair. The key is the title and the value is the
 * description, and a click passes both to the optional callback.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelnetro.design.composables.listItem.PelneTroCompactItem

internal class PairItemsContent(
    private val pairs: List<Pair<String, String>>,
    private val onAction: ((String, String) -> Unit)?
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (key, value) = pairs[index]
        // Keyed on the callback, key and value, so the click action is rebuilt only when one of
        // them changes.
        val action = remember(onAction, key, value) {
            InvokeStringPairAction(onAction, key, value)
        }

        PelneTroCompactItem(
            title = key,
            description = value,
            onClick = action
        )
    }
}
