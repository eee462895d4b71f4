/*
 * Adapts a key function over index and group into an index-only key lambda by fetching the group
 * from the list; out-of-range indices throw.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup

internal class GroupKeyLambda(
    private val keyFn: (Int, WindowActuatorGroup) -> Any,
    private val list: List<WindowActuatorGroup>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = list[index]
        return keyFn(index, item)
    }
}
