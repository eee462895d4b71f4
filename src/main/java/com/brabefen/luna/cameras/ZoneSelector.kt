/*
 * Draws a grid of toggleable cells over a stretched background image and reports the on/off state
 * of every cell as a list of 1s and 0s. The composable keeps the cells in a snapshot list. It
 * fills that list once from the incoming zone list, after the canvas first reports a non-zero
 * size. Taps and drags both go through selectAt, which flips the cell under the pointer, remembers
 * it as the last touched cell and passes the new state list to the caller.
 * generateDetectionRegions lays the cells out column by column, so a cell's list index equals its
 * id.
 */
package com.brabefen.luna.cameras

import com.brabefen.luna.cameras.model.ZoneRegion
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize

import com.pelnetro.design.theme.MainTheme

/**
 * Text is inset by this much from the canvas corner, and its backing box grows by twice this. With
 * (4, 1), the text gets 4 px of padding left and right and 1 px above and below.
 */
val textOffset = Offset(4f, 1f)
val shadowOffset = textOffset * 2f

/**
 * A composable to select tiles in an image (like areas in a motion detection camera)
 *
 * @param modifier The modifier to apply to the view
 * @param zone The set of zones to display. Must be a list of width * height (0 = off, 1 = on)
 * @param width The number of horizontal zone divisions
 * @param height The number of vertical zone divisions
 * @param background The background image to display for the ZoneSelector
 * @param label An optional label to display on the top-left corner of the ZoneSelector
 * @param onSelectionChanged The action to take when the selection of boxes changes
 */
@Composable
@ExperimentalComposeUiApi
fun ZoneSelector(
    modifier: Modifier = Modifier,
    zone: List<Int>,
    width: Int,
    height: Int,
    background: Painter,
    colors: ZoneColors = ZoneColors(),
    onSelectionChanged: (List<Int>) -> Unit,
    label: String? = null,
) {
    // The zone list is indexed by cell id, so a list of any other length is rejected before any
    // state is created.
    if (zone.size != width * height) {
        throw IllegalArgumentException("Number of zones in the ZoneSelector must be equal to width * height")
    }

    // Holds one region per cell in id order. It is remembered without keys, so it is kept across
    // later recompositions with new arguments.
    val zones = remember {
        mutableStateListOf<ZoneRegion>()
    }
    var currentSize by remember { mutableStateOf(Size.Zero) }
    // The cell touched last. A drag flips a cell only when the pointer enters a different cell, so
    // moving inside one cell does not toggle it repeatedly.
    var selected by remember { mutableStateOf<ZoneRegion?>(null) }
    // Absolute pointer position during a drag, found by adding each drag delta to the start point.
    // It is null when no drag is running.
    var dragOffset by remember { mutableStateOf<Offset?>(null) }
    val textMeasurer = rememberTextMeasurer()
    var layoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
    val textStyle = MainTheme.typography.paragraphSmall
    // Runs again on every size change but fills the list only while it is empty. The cells are
    // therefore built from the first non-zero size that onPlaced reports.
    LaunchedEffect(currentSize) {
        if (zones.isEmpty() && currentSize != Size.Zero) {
            zones.addAll(generateDetectionRegions(currentSize, width, height, zone))
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .border(0.dp, colors.border),
    ) {
        Image(
            painter = background,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
        )
        Canvas(modifier = Modifier
            .fillMaxSize()
            .onPlaced { coordinates ->
                if (label != null) {
                    // Measuring here gives the draw phase a ready layout. Without a label,
                    // layoutResult stays null and no label box is drawn.
                    layoutResult =
                        textMeasurer.measure(
                            text = AnnotatedString.Builder(label).toAnnotatedString(),
                            style = textStyle,
                        )
                }

                // Putting the size into state triggers the LaunchedEffect above, which builds the
                // cells.
                currentSize = coordinates.size.toSize()
            }
            .pointerInput(Unit) {
                // Each drag step toggles the cell under the accumulated position. consume() keeps
                // the movement from also reaching other pointer handlers.
                detectDragGestures(
                    onDragStart = { dragOffset = it },
                    onDragEnd = { dragOffset = null },
                    onDragCancel = { dragOffset = null },
                    onDrag = { change, offset ->
                        dragOffset = dragOffset?.plus(offset)
                        dragOffset?.let { offset ->
                            selectAt(zones, onSelectionChanged, selected) { selected = it }(offset)
                        }
                        change.consume()
                    },
                )
            }
            .pointerInput(Unit) {
                // Passing null as the last cell means a tap always flips the cell under it, even
                // when that cell was touched last.
                detectTapGestures(
                    onTap = { offset ->
                        selectAt(zones, onSelectionChanged, null) { selected = it }(offset)
                    },
                )
            }) {
            for (region in zones) {
                val selection = colors.selection
                val deselected = colors.deselected
                // A null selection or deselected colour leaves those cells unfilled so the image
                // shows through. The grid outline is drawn either way.
                if (region.selected && selection != null) {
                    drawRect(
                        color = selection,
                        topLeft = region.rect.topLeft,
                        size = region.rect.size,
                    )
                } else if (!region.selected && deselected != null) {
                    drawRect(
                        color = deselected,
                        topLeft = region.rect.topLeft,
                        size = region.rect.size,
                    )
                }

                drawRect(
                    color = colors.gridLines,
                    topLeft = region.rect.topLeft,
                    size = region.rect.size,
                    style = Stroke(width = 2f),
                )
            }

            if (layoutResult != null) {
                val textSize = layoutResult!!.size.toSize()
                // With a text size of 60 by 20 and the shadow offset (8, 2), this box is 68 by 22
                // at the origin, framing the text drawn at (4, 1).
                drawRect(
                    color = Color.Black,
                    alpha = 0.4f,
                    size = textSize + shadowOffset,
                )

                drawText(
                    textLayoutResult = layoutResult!!,
                    color = Color.White,
                    topLeft = textOffset,
                    alpha = 1f,
                )
            }
        }
    }
}

/**
 * Splits the canvas into tilesX by tilesY equal cells and marks a cell on only when zones[id] ==
 * 1. The outer loop runs over columns, so ids go down each column first: with tilesY = 3, the cell
 * at x = 2, y = 1 gets id 7. Adding cells in that order keeps list index and id equal.
 */
private fun generateDetectionRegions(
    canvasSize: Size,
    tilesX: Int,
    tilesY: Int,
    zones: List<Int>,
): List<ZoneRegion> {
    val matrix = mutableListOf<ZoneRegion>()

    // Calculate each cell's size
    val cellWidth = canvasSize.width / tilesX
    val cellHeight = canvasSize.height / tilesY
    // On a 400 by 300 canvas with 4 by 3 tiles, each cell is 100 by 100, so cell (2, 1) starts at
    // (200, 100).
    val cellSize = Size(cellWidth, cellHeight)

    for (x in 0 until tilesX) {
        for (y in 0 until tilesY) {
            val origin =
                Offset(
                    x = x * cellWidth,
                    y = y * cellHeight,
                )

            val rect =
                Rect(
                    offset = origin,
                    size = cellSize,
                )

            val id = (x * tilesY) + y

            matrix.add(
                ZoneRegion(
                    id = id,
                    rect = rect,
                    selected = zones[id] == 1,
                ),
            )
        }
    }

    return matrix
}

// Grows a size by the given offset on both axes
private operator fun Size.plus(offset: Offset): Size =
    Size(width + offset.x, height + offset.y)

/**
 * Builds the handler shared by taps and drags. It finds the first cell whose rectangle contains
 * the point. It does nothing when no cell matches or when the match has the same rectangle as
 * selected. Otherwise it flips that cell, records it as last touched and sends every cell's state
 * in id order.
 */
private fun selectAt(
    zones: SnapshotStateList<ZoneRegion>,
    onSelectionChanged: (List<Int>) -> Unit,
    selected: ZoneRegion?,
    setSelected: (ZoneRegion?) -> Unit,
): (Offset) -> Unit {
    return { offset: Offset ->
        val newRegion: ZoneRegion? = zones.firstOrNull { region -> region.rect.contains(offset) }
        // Cells are compared by rectangle because the stored region gets replaced by a copy with
        // the opposite selected flag.
        if (newRegion != null && selected?.rect != newRegion.rect) {
            // Writing into the snapshot list is what makes the Canvas redraw with the new fill.
            zones[zones.indexOf(newRegion)] = newRegion.copy(selected = !newRegion.selected)
            setSelected(newRegion)
            // The list is rebuilt from all cells each time, for example [0, 1, 0, 0, 0, 0] after
            // turning on cell 1 of a 2 by 3 grid.
            onSelectionChanged(zones.map { if (it.selected) 1 else 0 })
        }
    }
}
