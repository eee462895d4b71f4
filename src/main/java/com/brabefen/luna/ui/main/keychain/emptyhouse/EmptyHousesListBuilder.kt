/*
 * Fills a LazyColumn, being invoked with its LazyListScope, with a screen item, a header item and
 * then one checkbox row per house from the given UI state. A row is checked only when its house ID
 * is in the state's selected IDs, and toggling it passes that ID to onHouseSelected, the same
 * callback handed to the header along with enabled.
 */
package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.brabefen.luna.model.House
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCompactCheckboxItem

/**
 * A class responsible for building the LazyColumn list content
 */
class EmptyHousesListBuilder(
    private val state: EmptyHousesViewModel.EmptyHousesUiState,
    private val enabled: Boolean,
    private val onHouseSelected: (String) -> Unit
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        scope.populateList()
    }

    //region List content population
    private fun LazyListScope.populateList() {
        item { EmptyHousesScreen() }
        item { HeaderItemContent(enabled, onHouseSelected) }
        // Rows are keyed by houseID, so IDs must be unique: LazyColumn rejects duplicate keys.
        items(state.houses, key = { it.houseID }) { house: House ->
            PelneTroCompactCheckboxItem(
                headLineText = house.name,
                state = if (state.selectedHouseIds.contains(house.houseID))
                    CheckboxState.CHECKED else
                    CheckboxState.UNCHECKED,
                onCheckboxToggle = { onHouseSelected(house.houseID) }
            )
        }
    }
    //endregion
}
