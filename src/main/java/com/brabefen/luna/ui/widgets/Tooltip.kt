/*
 * The bubble and the optional arrow share one colour and sit in a column aligned to the end, so
 * the arrow hangs under the bubble's far edge; the whole column, arrow included, is the tap
 * target.
 */
package com.brabefen.luna.ui.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.MainTheme

/** Where a [Tooltip]'s arrow points from: nowhere, or down from the far end of its bubble. */
enum class ArrowPosition {
    NO_ARROW,
    FAR_END,
}

/** A dark bubble of help [text]; tapping it calls [onDismiss]. */
@Composable
fun Tooltip(
    text: String,
    arrowPosition: ArrowPosition,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Center,
) {
    // Held in one value so the bubble and the arrow fill match.
    val color = MainTheme.colors.backgroundInversePrimary
    Column(modifier = modifier.clickable { onDismiss() }, horizontalAlignment = Alignment.End) {
        Text(
            text = text,
            textAlign = textAlign,
            color = MainTheme.colors.contentInversePrimary,
            style = MainTheme.typography.labelMedium,
            modifier = Modifier
                .background(color, RoundedCornerShape(MainTheme.dimens.spacing8))
                .padding(MainTheme.dimens.spacing12),
        )
        if (arrowPosition == ArrowPosition.FAR_END) {
            // End padding equal to the text's padding puts the arrow under the bubble's content
            // edge rather than its rounded corner; the arrow is 16 by 8 dp.
            Canvas(Modifier.padding(end = MainTheme.dimens.spacing12).size(width = 16.dp, height = 8.dp)) {
                drawPath(
                    Path().apply {
                        // Triangle with its top edge across the full width and its apex at the
                        // bottom centre, so it points down.
                        moveTo(0f, 0f)
                        lineTo(size.width, 0f)
                        lineTo(size.width / 2, size.height)
                        close()
                    },
                    color,
                )
            }
        }
    }
}
