/*
 * Shows the given text as the title of one design-library list item, and passes no subtitle or
 * other option.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.listItem.PelneTroListItem

class SingleButtonListItemContent {
    @Composable
    fun draw(text: String) {
        PelneTroListItem(title = text)
    }

    companion object {
        val instance = SingleButtonListItemContent()
    }
}
