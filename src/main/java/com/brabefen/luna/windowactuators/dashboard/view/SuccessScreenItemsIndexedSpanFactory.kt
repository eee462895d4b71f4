package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Return the [GridItemSpan] of each item
 *
 * The one and only responsibility for this function is to return the
 * [GridItemSpan] of each items's grid.
 */
private fun SuccessScreenItemsIndexedSpanFactory(
    span: LazyGridItemSpanScope.(index: Int, item: Any) -> GridItemSpan,
    items: List<Any>
) = { scope: LazyGridItemSpanScope, index: Int -> span(scope, index, items[index]) }
