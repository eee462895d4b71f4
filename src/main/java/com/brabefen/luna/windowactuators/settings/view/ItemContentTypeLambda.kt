/*
 * Content type for lazy list items: every valid index maps to null, and an out-of-range index
 * throws.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.model.UniversalDeviceLocation

internal class ItemContentTypeLambda(
    private val items: List<UniversalDeviceLocation>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
