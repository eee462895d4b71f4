package com.brabefen.luna.ui.common.universal.setup

import com.brabefen.luna.model.MyHouseData

// Maps a list index to the value the wrapped function gives for the house at that index.
internal class HouseListItemsLambda(
    private val key: (MyHouseData) -> Any?,
    private val items: List<MyHouseData>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws IndexOutOfBoundsException, and key runs on every call with
     * nothing cached.
     */
    override operator fun invoke(index: Int): Any? = key.invoke(items[index])
}
