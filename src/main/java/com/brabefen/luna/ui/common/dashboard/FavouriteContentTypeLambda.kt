package com.brabefen.luna.ui.common.dashboard

internal class FavouriteContentTypeLambda(val items: List<Any?>) : Function1<Int, Any?> {

    // All items share the same (null) content type; the item is still read.
    override fun invoke(index: Int): Any? {
        // Reading the item still throws when index is out of range.
        items[index]
        return null
    }
}
