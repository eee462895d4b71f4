package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * A function that provides no content type for any item.
 */
class LazyItemNullContentType: (Any?) -> Nothing? {
    /**
     * Returns null as no content type is assigned to the item.
     *
     * @param item The item whose content type may be requested.
     * @return Always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
