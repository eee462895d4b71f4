/*
 * Maps a list index to its campaign's key through keyOf.
 */
package com.brabefen.luna.iam

internal class ItemKey(
    private val keyOf: (Campaign) -> Any,
    private val items: List<Campaign>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyOf(items[index])
}
