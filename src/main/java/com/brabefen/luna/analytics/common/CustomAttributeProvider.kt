package com.brabefen.luna.analytics.common

import com.brabefen.luna.analytics.constants.EventTrackingCustomizeAttributeKey

/**
 * Both helpers change the implementer's map in place; putAll overwrites existing keys, so for a
 * duplicate key the last value wins.
 */
interface CustomAttributeProvider {
    val customAttr: MutableMap<EventTrackingCustomizeAttributeKey, Any>

    /**
     * @param pairs Key/value pairs added to the custom attributes
     */
    fun <T : Any> putCustomAttribute(vararg pairs: Pair<EventTrackingCustomizeAttributeKey, T>) {
        customAttr.putAll(pairs)
    }

    /**
     * @param map Map having custom key pair value
     */
    fun putCustomAttributes(map: Map<EventTrackingCustomizeAttributeKey, Any>) {
        customAttr.putAll(map)
    }
}
