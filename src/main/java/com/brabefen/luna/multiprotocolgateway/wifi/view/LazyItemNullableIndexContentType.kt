package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * Maintains content types for contents in a list when the content type
 * itself may be absent.
 *
 * @param typeOf Function that takes the selected content and provides its content type.
 * @param items The list of items to provide content type for.
 */
class LazyItemNullableIndexContentType(
    private val typeOf: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Provides a content type for the given index in the list, if one is present.
     *
     * @param index The index within the list to attempt to provide the content type.
     * @return Either a stable content type or null.
     */
    override fun invoke(index: Int): Any? = typeOf(items[index])
}
