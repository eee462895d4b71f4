package com.brabefen.luna.analytics.common

import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Both helpers change the implementer's map in place; putAll overwrites existing keys, so for a
 * duplicate key the last value wins. Implementers declare the map as Map or MutableMap, and each
 * holds a mutable one.
 */
interface CustomAttributeProvider {
    val customAttr: Map<EventTrackingCustomizeAttributeKey, Any>

    private val mutableCustomAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>
        @Suppress("UNCHECKED_CAST") get() = customAttr as MutableMap<EventTrackingCustomizeAttributeKey, Any>

    /**
     * @param pairs Key/value pairs added to the custom attributes
     */
    fun <T : Any> putCustomAttribute(vararg pairs: Pair<EventTrackingCustomizeAttributeKey, T>) {
        mutableCustomAttr.putAll(pairs)
    }

    /**
     * @param map Map having custom key pair value
     */
    fun putCustomAttributes(map: Map<EventTrackingCustomizeAttributeKey, Any>) {
        mutableCustomAttr.putAll(map)
    }
}
