/*
 * Draws one timeline row for the cloud storage event at a given index of the list held by the
 * class, so a lazy list can call the instance as its item content. The row's height is set by its
 * tallest part, and the divider in the middle column stretches to match. The title is unescaped
 * and then parsed as HTML before it is shown. Taps on the thumbnail go through a VideoClickAction
 * that is built from the event and the click callback and remembered per event.
 */
package com.brabefen.luna.settings.subscriptions.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.brabefen.luna.model.subscription.CloudStorageEvent
import com.brabefen.luna.orchestra.util.DateTimeUtil
import com.brabefen.luna.utils.toAnnotatedString
import com.brabefen.luna.utils.unescape
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.joda.time.DateTime

/**
 * Timeline entry for one cloud storage event: time, event icon with a vertical
 * divider, title and a clickable thumbnail with a play badge.
 */
class CloudVideoItem(
    private val events: List<CloudStorageEvent>,
    private val context: Context,
    private val onClick: (videoUri: String, expiresAt: Long) -> Unit
) {
    /**
     * Because this is an operator, a caller can use the instance like a composable function. The
     * index must be within the bounds of events, or the lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val event = events[index]
        // IntrinsicSize.Min makes the row as tall as its tallest child needs. That gives the
        // divider's fillMaxHeight a bounded height, so the line ends where the title and thumbnail
        // end.
        Row(
            modifier = Modifier.padding(start = MainTheme.dimens.spacing16).height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The event's dateTime is wrapped in a Joda DateTime and formatted by
            // DateTimeUtil.getLocalShortTime with the stored context.
            PelneTroLabelSmallText(
                Modifier.padding(MainTheme.dimens.spacing8),
                DateTimeUtil.getLocalShortTime(
                    context,
                    DateTime(event.dateTime)
                ),
                MainTheme.colors.contentSecondary
            )
            // Centring horizontally keeps the divider in line under the middle of the event icon.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services. Crop fills the square without leaving gaps.
                AsyncImage(
                    model = event.icon,
                    contentDescription = null,
                    modifier = Modifier.size(MainTheme.dimens.spacing32),
                    contentScale = ContentScale.Crop
                )
                // A divider with full height and hairline width draws a vertical line below the
                // icon.
                Divider(
                    modifier = Modifier.fillMaxHeight().width(HairlineThickness),
                    color = MainTheme.colors.contentTertiary
                )
            }
            Column(
                modifier = Modifier.padding(start = MainTheme.dimens.spacing12),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title is unescaped first, and then FROM_HTML_MODE_LEGACY parses it into
                // styled text. That text is converted to an AnnotatedString for Compose.
                PelneTroLabelMediumText(
                    Modifier.padding(
                        top = MainTheme.dimens.spacing8,
                        end = MainTheme.dimens.spacing16,
                        bottom = MainTheme.dimens.spacing8
                    ),
                    HtmlCompat.fromHtml(event.title.unescape(), HtmlCompat.FROM_HTML_MODE_LEGACY)
                        .toAnnotatedString(),
                    MainTheme.colors.contentPrimary
                )
                // Keying remember on onClick and event means a new action object is made only when
                // one of them changes. Otherwise the same instance goes to clickable on every
                // recomposition.
                val clickAction = remember(onClick, event) { VideoClickAction(onClick, event) }
                // The whole box is clickable, so a tap on the play badge also triggers the action.
                // Centre alignment puts the badge over the middle of the thumbnail.
                Box(
                    modifier = Modifier.clickable(onClick = clickAction),
                    contentAlignment = Alignment.Center
                ) {
                    // The thumbnail has a fixed LabelWidth by SheetPeekHeight size, and Crop trims
                    // any image whose aspect ratio differs.
                    AsyncImage(
                        model = event.thumbUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .width(LabelWidth)
                            .height(SheetPeekHeight),
                        contentScale = ContentScale.Crop
                    )
                    // RoundedCornerShape(50) means a 50 percent corner radius, which turns the
                    // square badge into a circle. Modifier.Companion is the same as Modifier.
                    Box(
                        modifier = Modifier.Companion
                            .size(MainTheme.dimens.spacing24)
                            .clip(RoundedCornerShape(50))
                            .background(SurfaceTintColor),
                        contentAlignment = Alignment.Center
                    ) {
                        // The play icon uses a smaller spacing size than the badge, so it sits
                        // inside the circle with a margin.
                        PelneTroIcon(
                            modifier = Modifier.size(MainTheme.dimens.spacing12),
                            icon = Icons.PLAY,
                            tint = MainTheme.colors.contentInversePrimary
                        )
                    }
                }
            }
        }
    }
}
