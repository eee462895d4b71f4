/*
 * Builds a lazy list key by passing an index and its item to the supplied selector, so an
 * out-of-range index throws.
 */
package com.brabefen.luna.windowactuators.settings.view

import com.brabefen.luna.model.UniversalDeviceLocation

internal class ItemKeyLambda(
    private val keySelector: (Int, UniversalDeviceLocation) -> Any,
    private val items: List<UniversalDeviceLocation>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return keySelector(index, items[index])
    }
}
