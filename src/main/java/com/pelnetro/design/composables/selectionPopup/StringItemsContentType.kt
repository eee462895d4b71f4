/*
 * Adapts a per-string content-type function to an index-based one by looking up the string at that
 * index.
 */
package com.pelnetro.design.composables.selectionPopup

internal class StringItemsContentType(
    private val contentType: ((String) -> Any?),
    private val strings: List<String>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(strings[index])
    }
}
