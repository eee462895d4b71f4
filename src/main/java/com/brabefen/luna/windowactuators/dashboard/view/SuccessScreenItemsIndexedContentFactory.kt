package com.brabefen.luna.windowactuators.dashboard.view

/**
 * Returns the value of [content] for the item at the index.
 */
private fun SuccessScreenItemsIndexedContentFactory(
    content: (index: Int, item: Any?) -> Any,
    items: List<Any?>
) = { index: Int -> content(index, items[index]) }
