package com.brabefen.luna.cameras.dashboard.view

import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Maps a grid index to the content type of the [Doorbell] at that position.
 */
internal class GridItemsContentType(
    val contentType: (Doorbell) -> Any?,
    val items: List<Doorbell>
) :
    (Int) -> Any? {
    /**
     * The index must lie within items; a null result is passed straight through.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
