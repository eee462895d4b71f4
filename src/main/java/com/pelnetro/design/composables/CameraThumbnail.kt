/*
 * Draws a camera preview card with a fixed size in one of two layouts, chosen by isCompact. The
 * card has a header row, with a one-line title and a settings cog, above an image area. Over the
 * image it layers a relative time label, a centred play button in the expanded layout only, and an
 * optional low-battery icon. The date and relativeTimeResolver are handed unchanged to the time
 * label. All taps are passed back through onCogClick and onPlayClick, and the card keeps no state
 * of its own.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.button.PelneTroRoundIconButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import java.time.ZonedDateTime

/**
 * Fixed card dimensions for the compact layout. Layout code outside this file can read them
 * because they are public top-level values.
 */
val compactSize = DpSize(164.dp, 116.dp)
/**
 * Fixed card dimensions for the expanded layout, used whenever isCompact is false.
 */
val expandedSize = DpSize(343.dp, 232.dp)

@Composable
fun PelneTroCameraThumbnail(
    modifier: Modifier = Modifier,
    title: String,
    date: ZonedDateTime,
    relativeTimeResolver: (ZonedDateTime) -> String,
    painter: Painter,
    isBatteryLow: Boolean = false,
    isCompact: Boolean = false,
    onCogClick: () -> Unit = {},
    onPlayClick: () -> Unit = {},
) {
    // Every size, padding and text style below branches on isCompact in the same way, so a new
    // variant must be added at each of those branches.
    val size = if (isCompact) compactSize else expandedSize
    // The caller's modifier is applied before the fixed size, so the caller's modifiers wrap the
    // size constraint.
    Card(
        modifier = modifier.size(size).fillMaxWidth(),
        shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        elevation = CardDefaults.cardElevation(
            defaultElevation = 0.dp,
        ),
        border = BorderStroke(1.dp, MainTheme.colors.borderDivider),
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween pushes the cog to the end edge, and the title starts at the start edge.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The cog has no weight, so the Row measures it first and gives the title the
                // width left over. Because the title is the only weighted child, the value 9 alone
                // does not change the split. With one line and an ellipsis, a long title is cut
                // short instead of pushing the cog off the card.
                val labelModifier = Modifier.weight(9f)
                if (isCompact) {
                    PelneTroLabelSmallText(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing12,
                                top = MainTheme.dimens.spacing4,
                                bottom = MainTheme.dimens.spacing4,
                            )
                            .then(labelModifier),
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                } else {
                    PelneTroLabelLargeText(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing12,
                                top = MainTheme.dimens.spacing12,
                                bottom = MainTheme.dimens.spacing12,
                            )
                            .then(labelModifier),
                        text = title,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The remembered interaction source with a null indication lets the cog take taps
                // without drawing a ripple.
                PelneTroIcon(
                    modifier = Modifier
                        .padding(
                            end = if (isCompact) MainTheme.dimens.spacing8 else MainTheme.dimens.spacing16,
                        )
                        .size(
                            if (isCompact) MainTheme.dimens.spacing16 else MainTheme.dimens.spacing24,
                        )
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onCogClick,
                        )
                        .fillMaxHeight(),
                    icon = Icons.COG,
                    tint = MainTheme.colors.contentSecondary,
                )
            }
            // A weight of 1 makes this Box take all the height the header row leaves in the
            // fixed-size card. The whole area calls onPlayClick, so the compact layout, which has
            // no play button, can still be started by a tap.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        onClick = onPlayClick,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Crop fills the area and cuts off whatever falls outside it, so the card size
                // never changes with the image's aspect ratio. The null description leaves the
                // image out of accessibility.
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Children of a Box are drawn in order, so this label sits on top of the image at
                // the top-start corner.
                if (isCompact) {
                    PelneTroTimeLabelExtraSmall(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing8,
                                top = MainTheme.dimens.spacing4,
                            )
                            .align(Alignment.TopStart),
                        date = date,
                        relativeTimeResolver = relativeTimeResolver,
                    )
                } else {
                    PelneTroTimeLabelSmall(
                        modifier = Modifier
                            .padding(
                                start = MainTheme.dimens.spacing12,
                                top = MainTheme.dimens.spacing12,
                            )
                            .align(Alignment.TopStart),
                        date = date,
                        relativeTimeResolver = relativeTimeResolver,
                    )
                }
                // This button has no align modifier, so it takes the Box's centre alignment. It
                // calls the same onPlayClick as the surrounding area.
                if (!isCompact) {
                    PelneTroRoundIconButton(
                        icon = Icons.PLAY,
                        selected = true,
                        onClick = onPlayClick,
                    )
                }
                // The icon is drawn last, so it stays visible above the image at the bottom-start
                // corner.
                if (isBatteryLow) {
                    PelneTroIcon(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(MainTheme.dimens.spacing8),
                        icon = Icons.BATTERY_LOW,
                        tint = MainTheme.colors.contentNegative,
                    )
                }
            }
        }
    }
}
