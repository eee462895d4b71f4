package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * Maintains keys for contents in a list when the key itself may be absent.
 *
 * @param keyOf Function that takes the selected content and provides a key.
 * @param items The list of items to provide keys for.
 */
class LazyItemNullableIndexKey(
    private val keyOf: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Provides a key for the given index in the list, if one is present.
     *
     * @param index The index within the list to attempt to provide the key.
     * @return Either a stable key or null.
     */
    override fun invoke(index: Int): Any? = keyOf(items[index])
}
