/*
 * Stand-in for the ComposeReorderable library (org.burnoutcrew.reorderable): its Android build is
 * not served, and its JVM build calls Compose APIs that Compose 1.11 no longer has. Only what the
 * camera reorder screen calls: a lazy list whose items are dragged, after a long press on their
 * handle, over the others; each time the dragged item passes another one's middle, onMove reports
 * both positions so the caller can reorder its list.
 */
package org.burnoutcrew.reorderable

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.zIndex

data class ItemPosition(val index: Int, val key: Any?)

class ReorderableLazyListState internal constructor(
    val listState: LazyListState,
    private val onMove: State<(ItemPosition, ItemPosition) -> Unit>
) {
    var draggingKey by mutableStateOf<Any?>(null)
        private set
    var draggingOffset by mutableFloatStateOf(0f)
        private set

    internal fun start(key: Any?) {
        draggingKey = key
        draggingOffset = 0f
    }

    internal fun drag(delta: Float) {
        draggingOffset += delta
        val items = listState.layoutInfo.visibleItemsInfo
        val current = items.firstOrNull { it.key == draggingKey } ?: return
        val middle = current.offset + current.size / 2 + draggingOffset
        val target = items.firstOrNull {
            it.key != draggingKey && middle.toInt() in it.offset until it.offset + it.size
        } ?: return
        onMove.value(ItemPosition(current.index, current.key), ItemPosition(target.index, target.key))
        draggingOffset += current.offset - target.offset
    }

    internal fun end() {
        draggingKey = null
        draggingOffset = 0f
    }
}

@Composable
fun rememberReorderableLazyListState(
    onMove: (ItemPosition, ItemPosition) -> Unit,
    listState: LazyListState = rememberLazyListState()
): ReorderableLazyListState {
    val move = rememberUpdatedState(onMove)
    return remember(listState) { ReorderableLazyListState(listState, move) }
}

/** The list side of the drag: here the gestures sit on each item's handle, so the list needs nothing. */
fun Modifier.reorderable(state: ReorderableLazyListState): Modifier = this

private val LocalReorderKey = compositionLocalOf<Any?> { null }

/** A handle: a long press on it picks up its item, dragging moves it. */
fun Modifier.detectReorderAfterLongPress(state: ReorderableLazyListState): Modifier = composed {
    val key = LocalReorderKey.current
    pointerInput(state, key) {
        detectDragGesturesAfterLongPress(
            onDragStart = { state.start(key) },
            onDragEnd = { state.end() },
            onDragCancel = { state.end() },
            onDrag = { change, amount ->
                change.consume()
                state.drag(amount.y)
            }
        )
    }
}

@Composable
fun LazyItemScope.ReorderableItem(
    reorderableState: ReorderableLazyListState,
    key: Any?,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.(isDragging: Boolean) -> Unit
) {
    val dragging = reorderableState.draggingKey == key
    Box(
        modifier
            .zIndex(if (dragging) 1f else 0f)
            .graphicsLayer { translationY = if (dragging) reorderableState.draggingOffset else 0f }
    ) {
        CompositionLocalProvider(LocalReorderKey provides key) { content(dragging) }
    }
}
