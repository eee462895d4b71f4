/*
 * Turns a per-string key function into an index-based one by reading the string at that index.
 */
package com.pelnetro.design.composables.selectionPopup

internal class StringItemsKey(
    private val key: ((String) -> Any),
    private val strings: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(strings[index])
    }
}
