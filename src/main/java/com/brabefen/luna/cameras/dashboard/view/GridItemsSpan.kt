package com.brabefen.luna.cameras.dashboard.view

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Maps a grid index to the [GridItemSpan] of the [Doorbell] at that position.
 */
internal class GridItemsSpan(
    val span: (LazyGridItemSpanScope, Doorbell) -> GridItemSpan,
    val items: List<Doorbell>
) :
    (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The span scope is passed through so span can read the grid's line sizes. The index must lie
     * within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }
}
