package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * The [LazyGridItemSpanScope] spans of each item
 */
private fun SuccessScreenItemsIndexedSpan(
    span: LazyGridItemSpanScope.(index: Int, item: Any) -> GridItemSpan,
    items: List<Any>
) = { scope: LazyGridItemSpanScope, index: Int ->
    val item = items[index]
    scope.span(index, item)
}
