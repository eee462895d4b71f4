/*
 * Holds mutable, process-wide drawing surfaces that any caller can read or replace; all start as
 * null.
 */
package text.selection

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope

public object DrawSurfaceRegistry {
    public var imageBitmap: ImageBitmap? = null
    public var canvas: Canvas? = null
    public var canvasDrawScope: CanvasDrawScope? = null
}
