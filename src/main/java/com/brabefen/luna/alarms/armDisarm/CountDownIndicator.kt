/*
 * Draws a countdown ring on a Canvas: a full background circle, with a round-capped progress arc
 * of the same size centred over it.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * A ring in [strokeColor] with the part done of a countdown, [progress] from 0 to 1, drawn over it
 * in [progressBarColor], clockwise from the top.
 */
@Composable
fun CountDownIndicator(
    modifier: Modifier,
    progress: Float,
    strokeWidth: Dp,
    progressBarColor: Color,
    strokeColor: Color,
) {
    Canvas(modifier = modifier) {
        val stroke = strokeWidth.toPx()
        // Subtracting the stroke width keeps the stroke, which is centred on the path, inside the
        // canvas. A 100 by 80 px canvas with an 8px stroke gives diameter 72 and topLeft (14, 4).
        val diameter = size.minDimension - stroke
        val topLeft = Offset((size.width - diameter) / 2, (size.height - diameter) / 2)
        val arcSize = Size(diameter, diameter)
        drawArc(strokeColor, 0f, 360f, false, topLeft, arcSize, style = Stroke(stroke))
        // The arc starts at -90 degrees, the top. Progress is clamped, so 0.25 sweeps 90 degrees
        // and values above 1 sweep no more than the full ring.
        drawArc(
            progressBarColor,
            -90f,
            360f * progress.coerceIn(0f, 1f),
            false,
            topLeft,
            arcSize,
            style = Stroke(stroke, cap = StrokeCap.Round),
        )
    }
}
