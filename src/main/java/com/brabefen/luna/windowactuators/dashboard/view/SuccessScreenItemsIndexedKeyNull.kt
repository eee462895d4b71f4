package com.brabefen.luna.windowactuators.dashboard.view

/**
 * Reads the item at the index and returns null.
 */
private fun SuccessScreenItemsIndexedKeyNull(items: List<Any?>) = { index: Int ->
    val item = items[index]
    null
}
