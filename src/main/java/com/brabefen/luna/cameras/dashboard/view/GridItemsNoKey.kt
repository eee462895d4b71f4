package com.brabefen.luna.cameras.dashboard.view

/**
 * Default content type for the grid items: no item has one.
 */
internal object GridItemsNoKey : (Any) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any): Any? = null
}
