package com.brabefen.luna.settings.subscriptions.ui

/**
 * Returns null for every item.
 */
internal object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can never yield a non-null key.
     */
    override fun invoke(item: Any?): Nothing? = null
}
