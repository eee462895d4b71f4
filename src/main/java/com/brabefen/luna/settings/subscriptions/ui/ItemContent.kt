/*
 * Adapts a per-item lambda into an index lookup over a fixed list.
 */
package com.brabefen.luna.settings.subscriptions.ui

internal class ItemContent(
    private val itemContent: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemContent(items[index])
}
