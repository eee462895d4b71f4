/*
 * Maps a list index to its campaign's content type through typeOf.
 */
package com.brabefen.luna.iam

internal class ItemContentType(
    private val typeOf: (Campaign) -> Any?,
    private val items: List<Campaign>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = typeOf(items[index])
}
