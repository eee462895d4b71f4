/*
 * Turns a grid index into a key by passing the index and its item to key.
 */
package com.brabefen.luna.ui.common.dashboard

internal class FavouriteKeyLambda(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
