/*
 * Draws one device as a clickable card of fixed 112 dp height, with its name at the top, an
 * optional caption below it, and a bottom row holding a state text and the device icon. Two
 * nullable flags and two nullable caption parameters are each folded into one value before
 * drawing. The folded activity flag picks the colours, so the title, state text and icon dim
 * together when the device is inactive.
 */
package com.pelnetro.design.composables.card

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A device's control card: its name, a caption under it (callers call it content or subtitle), and at the
 * bottom its state and icon. An offline (inactive) device is drawn in the tertiary colour.
 */
@Composable
fun PelneTroControlCard(
    modifier: Modifier = Modifier,
    title: String,
    content: String? = null,
    subtitle: String? = null,
    isOnline: Boolean? = null,
    isActive: Boolean? = null,
    customStateInfo: String? = null,
    icon: Icons,
    onClick: () -> Unit = {},
) {
    // isOnline takes precedence over isActive, and the card counts as active only when neither is
    // given. For example, isOnline = false with isActive = true gives false.
    val active = isOnline ?: isActive ?: true
    // The title and the icon share this colour, so they change together.
    val primary = if (active) MainTheme.colors.contentPrimary else MainTheme.colors.contentTertiary
    // content wins over subtitle, so caption is null only when both are null.
    val caption = content ?: subtitle
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(112.dp),
        shape = RoundedCornerShape(MainTheme.dimens.spacing8),
        colors = CardDefaults.cardColors(containerColor = MainTheme.colors.backgroundSecondary),
    ) {
        // SpaceBetween keeps the title at the top and lets the state row take the space that
        // remains below.
        Column(modifier = Modifier.padding(MainTheme.dimens.spacing12), verticalArrangement = Arrangement.SpaceBetween) {
            // The title may wrap to a second line only when there is no caption to show, null or
            // empty.
            PelneTroLabelMediumText(
                text = title,
                color = primary,
                maxLines = if (caption.isNullOrEmpty()) 2 else 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The caption row is composed only for a non-null caption.
            caption?.let {
                PelneTroLabelSmallText(text = it, color = MainTheme.colors.contentTertiary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // weight(1f) gives this row the card's remaining height, and Alignment.Bottom pins the
            // state text and icon to its lower edge.
            Row(modifier = Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.Bottom) {
                // The weight gives the text whatever width the icon leaves. A null customStateInfo
                // draws an empty text, so the icon still sits at the right.
                PelneTroLabelSmallText(
                    modifier = Modifier.weight(1f),
                    text = customStateInfo.orEmpty(),
                    color = if (active) MainTheme.colors.contentSecondary else MainTheme.colors.contentTertiary,
                    maxLines = 2,
                )
                // The icon is tinted with the title colour, so an inactive device's icon dims too.
                PelneTroIcon(modifier = Modifier.size(MainTheme.dimens.spacing40), icon = icon, tint = primary)
            }
        }
    }
}
