/*
 * Maps a list index to its item key by applying itemKey to the item at that index; the key is
 * never null.
 */
package com.brabefen.luna.ui.settings.enrollment.view

class EntryCodeManagementTypeListKey(
    private val itemKey: (Any?) -> Any, private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = itemKey(items[index])
}
