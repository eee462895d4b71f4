/*
 * Maps a list index to a content type by applying itemType to the item at that index. An index
 * outside items throws.
 */
package com.brabefen.luna.ui.settings.enrollment.view

class EntryCodeManagementTypeListContentType(
    private val itemType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = itemType(items[index])
}
