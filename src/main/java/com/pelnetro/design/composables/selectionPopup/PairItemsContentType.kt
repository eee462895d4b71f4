/*
 * Adapts a per-pair content-type function to an index-based one by looking up the pair at that
 * index.
 */
package com.pelnetro.design.composables.selectionPopup

internal class PairItemsContentType(
    private val contentType: ((Pair<String, String>) -> Any?),
    private val pairs: List<Pair<String, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(pairs[index])
    }
}
