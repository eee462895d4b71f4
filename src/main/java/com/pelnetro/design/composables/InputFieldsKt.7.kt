package com.pelnetro.design.composables

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

private val cornerShape: RoundedCornerShape = RoundedCornerShape(size = 6.dp)
private val borderWidth: Dp = 2.dp
private val fieldHeight: Dp = 48.dp
private val fieldPadding: Dp = 10.dp
private val FieldMinWidth: Dp = 113.dp

/**
 * Fixed-size, bordered field showing [label] followed by a chevron; the whole field is clickable.
 */
@Composable
fun Selector(
    modifier: Modifier = Modifier,
    label: String,
    enabled: Boolean,
    isError: Boolean,
    onClick: () -> Unit,
) {
    val backgroundColor = getBackgroundColor(enabled)
    val borderColor = getBorderColor(isError, false)
    // The label and the chevron share this color, so the disabled state dims both together.
    val textColor = getTextColor(false, enabled)

    // padding(end) comes before width, so the 10dp gap sits outside the background and border. The
    // bordered box stays 113 x 48dp, and the whole slot takes 123dp.
    val buttonModifier = Modifier
        .padding(
            end = fieldPadding,
        )
        .width(FieldMinWidth)
        .height(fieldHeight)

    // The caller's modifier comes first, so anything it adds also wraps that end gap. The
    // clickable comes after the horizontal padding, so only the inset area takes taps. indication
    // = null means no ripple is shown, and enabled = false blocks clicks.
    Column(
        modifier = modifier
            .then(buttonModifier)
            .background(backgroundColor, shape = cornerShape)
            .border(borderWidth, borderColor, shape = cornerShape)
            .padding(horizontal = MainTheme.dimens.spacing16)
            .clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() },
                enabled = enabled,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ConstraintLayout(
            modifier = Modifier.fillMaxSize(),
        ) {
            val (labelText, chevronIcon) = createRefs()

            PelneTroParagraphMediumText(
                modifier = Modifier.constrainAs(labelText) {
                    centerHorizontallyTo(chevronIcon)
                },
                text = label,
                color = textColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            PelneTroIcon(
                icon = Icons.CHEVRON_DOWN,
                color = textColor,
                modifier = Modifier.constrainAs(chevronIcon) {
                    // The chevron starts 12dp after the label's end.
                    start.linkTo(labelText.end, margin = 12.dp)
                },
            )
        }
    }
}
