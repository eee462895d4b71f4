package com.brabefen.luna.cameras.dashboard.view

import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Maps a grid index to the key of the [Doorbell] at that position.
 */
internal class GridItemsKey(val key: (Doorbell) -> Any, val items: List<Doorbell>) : (Int) -> Any {
    /**
     * The index must lie within items, or the list access throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
