/*
 * Adapts a span function over scope, index and group into the span lambda a lazy grid calls,
 * looking up the group by index first. The scope passes through unchanged, and out-of-range
 * indices throw.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.brabefen.luna.windowactuators.model.dashboard.WindowActuatorGroup

internal class GridItemSpanLambda(
    private val spanFn: (LazyGridItemSpanScope, Int, WindowActuatorGroup) -> GridItemSpan,
    private val list: List<WindowActuatorGroup>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        val item = list[index]
        return spanFn(scope /* LazyGridItemSpanScope */, index, item)
    }
}
