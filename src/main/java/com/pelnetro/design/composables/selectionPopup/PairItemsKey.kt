/*
 * Turns a per-pair key function into an index-based one by looking up the pair at that index.
 */
package com.pelnetro.design.composables.selectionPopup

internal class PairItemsKey(
    private val key: ((Pair<String, String>) -> Any),
    private val pairs: List<Pair<String, String>>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(pairs[index])
    }
}
