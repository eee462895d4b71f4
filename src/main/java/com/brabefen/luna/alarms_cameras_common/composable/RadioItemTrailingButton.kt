/*
 * Draws a list row with an optional leading icon, a radio indicator at the trailing end and, when
 * trailerIcon is set, a divider plus a second icon with its own click target. All layout and row
 * clicking is handed to ClickableListItem; this function only fills its leading and trailing
 * slots. The row's onClick is wired to onCheckedChange, while the trailing icon box calls onClick,
 * so the two actions stay apart.
 */
package com.brabefen.luna.alarms_cameras_common.composable

import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.pelnetro.design.composables.RadioIcon
import com.pelnetro.design.composables.listItem.ClickableListItem
import com.pelnetro.design.composables.listItem.HeaderIcon
import com.pelnetro.design.composables.listItem.ListItemHeaderType
import com.pelnetro.design.theme.MainTheme

/**
 * Holds no state of its own: checked comes from the caller and is only drawn, so the radio changes
 * only when the caller passes a new value.
 */
@Composable
public fun RadioItemTrailingButton(
    modifier: Modifier = Modifier,
    trailerModifier: Modifier = Modifier.padding(end = 0.dp),
    title: String,
    subtitle: String? = null,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    @DrawableRes trailerIcon: Int? = null,
    checked: Boolean = false,
    onCheckedChange: (Boolean) -> Unit = {},
    onClick: () -> Unit = {},
) {
    // headerType is fixed to ICON even when icon is null, in which case the leading slot composes
    // nothing.
    ClickableListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        trailingModifier = trailerModifier,
        headerType = ListItemHeaderType.ICON,
        leading = {
            if (icon != null) {
                HeaderIcon(
                    icon = icon,
                )
            }
        },
        trailing = { trailerModifier ->
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the modifier handed into the trailing lambda, which shadows the
                // trailerModifier parameter, then sets its width to trailerSize.
                RadioIcon(
                    modifier = trailerModifier.width(trailerSize),
                    checked = checked
                )
                // The divider and the separately clickable icon only appear when a trailer icon is given
                if (trailerIcon != null) {
                    // The divider's height comes from the theme spacing rather than trailerSize,
                    // so it is sized apart from the 56dp icon box beside it.
                    VerticalDivider(
                        modifier = Modifier
                            .height(MainTheme.dimens.spacing32),
                        thickness = 1.dp,
                        color = MainTheme.colors.borderDivider
                    )
                    // Only this box triggers onClick, and its Button role lets accessibility
                    // services announce it as a control of its own, apart from the row.
                    Box(
                        modifier = Modifier
                            .height(trailerSize)
                            .clickable(
                                role = Role.Button,
                                onClick = onClick
                            ), contentAlignment = Alignment.Center
                    ) {
                        HeaderIcon(
                            icon = trailerIcon,
                        )
                    }
                }
            }
        },
        onClick = { onCheckedChange(checked) },
        enabled = enabled,
        // The list item has no highlighted look: the row is drawn as any other.
        compact = false,
    )
}

/**
 * Shared by the radio's width and the trailer icon box's height, so both trailing elements use the
 * same 56dp measure.
 */
val trailerSize = 56.dp
