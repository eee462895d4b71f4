package com.brabefen.luna.multiprotocolgateway.wifi.view

/**
 * A function that provides no value for any item.
 */
internal class LazyItemNullKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item.
     *
     * @param item The item being asked about.
     * @return Always returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
