/*
 * Fills a lazy column with the hub selection list: one hint item first, then one row per hub.
 * Online hubs become radio items bound to a selection callback. Hubs with any other status get an
 * offline label and no selection. A row's selected state comes from comparing its hub with
 * selectedHub using equals.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.brabefen.luna.windowactuators.model.setup.WaHubStatus
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

class LazyColumnBuilder(
    private val hubs: List<WASystemData>,
    private val scope: ConstraintLayoutScope,
    private val reference: ConstrainedLayoutReference,
    private val selectedHub: WASystemData?,
    private val onHubSelected: (WASystemData) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.addHubItems()
    }

    private fun LazyListScope.addHubItems() {
        item {
            // apply runs composeHint with this item's LazyItemScope as its receiver, which the
            // extension requires.
            HubHintTextItem(scope, reference).apply { this@item.composeHint() }
        }
        items(count = hubs.size) { index ->
            val hub = hubs[index]
            if (hub.hubStatus == WaHubStatus.ONLINE) {
                val hubName = hub.hubName
                val houseName = hub.houseName
                // A null selectedHub matches no hub, so no row is selected.
                val isSelected = selectedHub == hub
                // Keyed on both the callback and the hub, so the adapter is rebuilt only when
                // either one changes.
                val radioSelectCallback = remember(onHubSelected, hub) {
                    HubRadioSelectCallback(onHubSelected, hub)
                }
                PelneTroRadioItem(
                    mainText = hubName,
                    description = houseName,
                    icon = null,
                    isSelected = isSelected,
                    onSelected = radioSelectCallback,
                )
            } else {
                // Hubs that are not online are shown, but cannot be selected
                PelneTroListItem(
                    title = hub.hubName,
                    subtitle = hub.houseName,
                    trailingTitle = stringResource(R.string.radbase_select_hub_item_offline_label),
                )
            }
        }
    }
}
