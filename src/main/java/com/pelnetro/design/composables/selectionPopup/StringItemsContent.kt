/*
 * Renders one lazy-list row for a string option. When the option equals the selected value, it
 * shows a check icon in the primary content colour. A click runs SelectItemAction, which writes
 * the option into the shared query and notifies the callback.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

internal class StringItemsContent(
    private val strings: List<String>,
    private val selected: String,
    private val onSelected: ((String) -> Unit)?,
    private val query: MutableState<String>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val string = strings[index]
        // This is exact, case-sensitive equality, so only the matching row gets the icon and
        // colour, and every other row passes null for both.
        val isSelected = string == selected
        val trailingIconColor = if (isSelected) MainTheme.colors.contentPrimary else null
        val trailingIcon = if (isSelected) Icons.CHECK.resId else null
        val onClick = remember(string, onSelected) { SelectItemAction(string, onSelected, query) }

        PelneTroCompactItem(
            title = string,
            trailingIcon = trailingIcon,
            trailingIconColor = trailingIconColor,
            onClick = onClick
        )
    }
}
