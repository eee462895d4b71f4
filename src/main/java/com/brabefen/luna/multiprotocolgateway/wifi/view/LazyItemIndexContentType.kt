package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * Determines the content type of an item in a list
 * using a provided [typeOf] function to extract the type from each item.
 *
 * @param typeOf A function that extracts the content type from an item.
 * @param items The list of items from which content types will be derived.
 */
class LazyItemIndexContentType(
    private val typeOf: (Any?) -> Any,
    private val items: List<Any?>
): (Int) -> Any {
    /**
     * Retrieves the content type for the item at the given [index].
     *
     * @param index The index of the item whose content type is requested.
     * @return The content type of the item at the specified index.
     */
    override fun invoke(index: Int): Any = typeOf(items[index])
}
