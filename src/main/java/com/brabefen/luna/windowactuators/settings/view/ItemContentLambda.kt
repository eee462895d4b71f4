package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.R
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.model.UniversalDeviceLocation
import com.pelnetro.design.composables.listItem.PelneTroCompactRadioItem

internal class ItemContentLambda(
    private val items: List<UniversalDeviceLocation>,
    private val selected: UniversalDeviceLocation,
    private val onSelect: (UniversalDeviceLocation) -> Unit
) {
    /**
     * remember is keyed on onSelect and item, so the click handler is rebuilt only when either
     * changes.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The elvis applies only to the else branch, so a null locationName shows as an empty
        // title. isChecked uses equality with selected.
        val item = items[index]
        // The first entry shows a fixed label instead of its location name
        PelneTroCompactRadioItem(
            title = if (index == 0) stringResource(R.string.unlimited) else item.locationName
                ?: "",
            isChecked = item == selected,
            onClick = remember(onSelect, item) { LocationClickHandler(onSelect, item) }
        )
    }
}
