/*
 * Draws grey skeleton bars that stand in for a list item while its content loads.
 * PelneTroLoadingItem builds a fixed-height row: an optional header square from HeaderPlaceholder,
 * then a ConstraintLayout with two stacked title bars, an optional trailer bar at the end and a
 * divider under the titles. Every bar uses the disabled background colour and the sizes declared
 * below, so changing a constant resizes each place that uses it.
 */
package com.pelnetro.design.composables.listItem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.theme.MainTheme

private val placeholderBarHeight = 13.dp
private val trailerWidth = 49.dp
private val titleWidth = 77.dp
private val iconSize = 24.dp
private val iconPadding = 12.dp
private val artworkSize = 48.dp
private val itemHeight = 72.dp

@Composable
fun HeaderPlaceholder(header: ListItemHeaderType) {
    // Any type other than ICON or ARTWORK gives 0dp, which still leaves a box taking start
    // padding; PelneTroLoadingItem skips the call for NONE.
    val size = when (header) {
        ListItemHeaderType.ICON -> iconSize
        ListItemHeaderType.ARTWORK -> artworkSize
        else -> 0.dp
    }
    Box(
        modifier = Modifier
            .padding(start = LIST_ITEM_HORIZONTAL_PADDING)
            .size(size)
            .background(MainTheme.colors.backgroundDisabled)
    )
}

@Composable
internal fun PelneTroLoadingItem(
    modifier: Modifier = Modifier,
    type: ListItemHeaderType = ListItemHeaderType.NONE,
    showTrailer: Boolean = false
) {
    // An icon header is followed by a 12dp gap, while artwork and no header use the standard list
    // padding.
    val leadingPadding = when (type) {
        ListItemHeaderType.ICON -> iconPadding
        else -> LIST_ITEM_HORIZONTAL_PADDING
    }
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = modifier
            .background(MainTheme.colors.backgroundPrimary)
            .height(itemHeight)
            .fillMaxSize()
    ) {
        if (type != ListItemHeaderType.NONE) {
            HeaderPlaceholder(header = type)
        }
        ConstraintLayout(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = leadingPadding)
        ) {
            val (title, trailer, divider) = createRefs()
            TitlesPlaceholder(modifier = Modifier.constrainAs(title) {
                // Linking both top and bottom to the parent centres the title block within the
                // 72dp height.
                top.linkTo(parent.top)
                bottom.linkTo(parent.bottom)
                start.linkTo(parent.start)
            })
            if (showTrailer) {
                TrailerPlaceholder(modifier = Modifier.constrainAs(trailer) {
                    // The trailer centres against the title block rather than the whole row.
                    top.linkTo(title.top)
                    bottom.linkTo(title.bottom)
                    end.linkTo(parent.end)
                })
            }
            Divider(
                color = MainTheme.colors.borderDivider,
                modifier = Modifier.constrainAs(divider) {
                    bottom.linkTo(parent.bottom)
                    // The divider starts where the titles start, so it is indented past any
                    // header.
                    start.linkTo(title.start)
                },
            )
        }
    }
}

@Composable
private fun TitlesPlaceholder(modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        // The first bar is 49dp wide and the second 77dp.
        Box(
            modifier = Modifier
                .height(placeholderBarHeight)
                .width(trailerWidth)
                .background(MainTheme.colors.backgroundDisabled)
        )
        Box(
            modifier = Modifier
                .padding(top = placeholderBarHeight)
                .height(placeholderBarHeight)
                .width(titleWidth)
                .background(MainTheme.colors.backgroundDisabled)
        )

    }
}

@Composable
private fun TrailerPlaceholder(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .padding(end = LIST_ITEM_HORIZONTAL_PADDING)
            .width(trailerWidth)
            .height(placeholderBarHeight)
            .background(MainTheme.colors.backgroundDisabled)
    )
}
