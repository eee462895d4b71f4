/*
 * Renders one favourites grid cell: it takes the favourite at the given index, wraps it in
 * DraggableItem driven by reorderEnabled and dragState, and hands it, with the shared selection
 * state, callbacks, hub maps and view models, to StatusDashboardFavouritesItem.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.ui.common.dashboard.data.Favorite

/**
 * All arguments are fixed at construction, and only the index changes between invoke calls, so
 * every cell shares one selection state and one set of callbacks.
 */
internal class FavouriteItemContent(
    private val favorites: List<Favorite>,
    private val reorderEnabled: Boolean,
    private val dragState: GridDragDropState,
    private val selectedState: MutableState<Favorite?>,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    private val alarmHub: AlarmHub,
    private val hubMap: Map<Int, AlarmHub>,
    private val onSelect: (Alarm?) -> Unit,
    private val selectMap: Map<Int, Alarm>,
    private val dashboardViewModel: StatusDashboardViewModel,
    private val lockStatusViewModel: LockStatusTextViewModel,
    private val onLongClick: () -> Unit,
    private val showDetails: Boolean,
) :
    LazyGridItemContent {
    @Composable
    override fun LazyGridItemScope.invoke(index: Int) {
        // get throws for an index outside favorites, so this list must match the grid's item
        // count.
        val favourite = favorites.get(index)
        DraggableItem(
            reorderEnabled = reorderEnabled,
            dragState = dragState,
            index = index,
        ) { dragModifier ->
            StatusDashboardFavouritesItem(
                reorderEnabled,
                selectedState,
                favourite,
                modifier,
                onClick,
                alarmHub,
                hubMap,
                onSelect,
                selectMap,
                dashboardViewModel,
                lockStatusViewModel,
                onLongClick,
                showDetails
            )
        }
    }
}
