/*
 * Maps a list index to itemContent of that element, and the result may be null.
 */
package com.brabefen.luna.settings.subscriptions.ui

internal class NullableItemContent(
    private val itemContent: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemContent(items[index])
}
