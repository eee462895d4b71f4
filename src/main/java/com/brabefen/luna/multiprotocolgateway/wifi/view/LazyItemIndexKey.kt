package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * Generates keys for items based on their index in the list,
 * using a provided [keyOf] function to derive the key from each item.
 *
 * @param keyOf A function that extracts a stable key from an item.
 * @param items The list of items from which keys will be generated.
 */
class LazyItemIndexKey(
    private val keyOf: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    /**
     * Retrieves the key for the item at the specified [index].
     *
     * @param index The index of the item whose key is requested.
     * @return The key of the item at the specified index.
     */
    override fun invoke(index: Int): Any = keyOf(items[index])
}
