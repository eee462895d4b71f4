/*
 * Renders one radio row of a house picker, showing the indexed house's name, checked when it
 * equals the selected house.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brabefen.luna.model.MyHouseData
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem

internal class HouseListItemContent(
    private val items: List<MyHouseData>,
    private val selectedHouse: MyHouseData,
    private val onSelect: (MyHouseData) -> Unit
) {
    @Composable
    fun content(item: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val house = items[index]
        PelneTroCompactRadioItem(
            label = house.houseName,
            selected = house == selectedHouse,
            onClick = remember(onSelect, house) {
                // Remembered per handler and house, so recompositions reuse the same callback
                // until either changes.
                HouseSelectCallback(onSelect, house)
            }
        )
    }
}
