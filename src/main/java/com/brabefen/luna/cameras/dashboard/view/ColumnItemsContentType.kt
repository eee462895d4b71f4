package com.brabefen.luna.cameras.dashboard.view

import com.brabefen.luna.model.doorbell.Doorbell

/**
 * Maps a column index to the content type of the [Doorbell] at that position.
 */
internal class ColumnItemsContentType(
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
