/*
 * Returns null as the content type for every group index, so all grid items share one type;
 * out-of-range indices still throw.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup

internal class GridItemContentTypeLambda(
    private val list: List<WindowActuatorGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = list[index]
        return null
    }
}
