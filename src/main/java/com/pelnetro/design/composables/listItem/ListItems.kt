/*
 * Builds the Compose list rows of the design system, using the enabled flag to choose text and
 * icon colours. The public entry points are PelneTroListItem, PelneTroCompactItem and
 * PelneTroLargeIconListItem. They fold their alias parameters into one value each with elvis
 * chains and pick a header type. They then hand off to TrailingTitlesListItem or
 * TrailingIconListItem, which build the trailing slot and choose ClickableListItem when a click
 * handler is given, or BaseListItem when it is not. BaseListItem derives padding and subtitle
 * spacing from the header type, the compact flag and the subtitle. It then lays out the leading
 * slot and ListItemContent side by side, and ListItemContent draws the titles, the trailing slot
 * and the divider. Every function here is stateless, so all that crosses between them is
 * parameters and lambdas.
 */
package com.pelnetro.design.composables.listItem

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroDeviceItemIcon
import com.pelnetro.design.composables.PelneTroSmallAvatar
import com.pelnetro.design.composables.Subtitle
import com.pelnetro.design.composables.Title
import com.pelnetro.design.theme.FontStyles
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * Shared spacing values. The vertical paddings are chosen per row in getBaseItemVerticalPadding,
 * and the horizontal value is reused by headers, the start inset and the trailing end padding.
 */
val LIST_ITEM_VERTICAL_PADDING = 14.dp
/**
 * Besides its name, this value also serves as the trailing end padding that BaseListItem forces on
 * ALERT_INFO rows.
 */
val ALERT_INFO_ITEM_VERTICAL_PADDING = 8.dp
val COMPACT_ITEM_VERTICAL_PADDING = 12.dp
val LIST_ITEM_HORIZONTAL_PADDING = 16.dp
/**
 * Fixed width of the HeaderIcon box, so icon rows line up their titles whatever the drawable's own
 * width.
 */
private val HEADER_ICON_SIZE = 56.dp

/**
 * Draws the text column and the trailing slot in one row, with an optional divider below. The
 * leading slot sits outside this Column, so the divider starts after the leading content plus
 * startPadding rather than at the row edge. Vertical padding goes on the titles only, so the row's
 * height comes from the titles unless the trailing content is taller.
 */
@Composable
private fun ListItemContent(
    modifier: Modifier = Modifier,
    trailingModifier: Modifier,
    title: String,
    subtitle: String? = null,
    startPadding: Dp,
    subtitleSpacing: Dp,
    verticalPadding: Dp,
    enabled: Boolean,
    showDivider: Boolean,
    trailing: @Composable (Modifier) -> Unit = {}
) {
    // Applying the start padding to the whole Column insets the divider by the same amount as the
    // titles.
    Column(modifier = modifier.padding(start = startPadding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) lets the titles take all the width the trailing content leaves, which
            // pushes the trailing slot to the end. The 16dp end padding keeps long titles from
            // touching it.
            Titles(
                modifier = Modifier
                    .weight(1f)
                    .padding(end = LIST_ITEM_HORIZONTAL_PADDING)
                    .padding(vertical = verticalPadding),
                title = title,
                subtitle = subtitle,
                subtitleSpacing = subtitleSpacing,
                titleColor = enabled.getPrimaryColor(),
                subtitleColor = enabled.getSecondaryTitleColorBy(),
            )
            // The trailing lambda gets the modifier rather than applying it here, so each trailer
            // decides where its end padding lands.
            trailing(trailingModifier)
        }
        // The divider uses the full width of the Column, below the row and after the start inset.
        if (showDivider) {
            Divider(
                color = MainTheme.colors.borderDivider
            )
        }
    }
}

/**
 * Leading avatar for ARTWORK rows, padded 16dp on both sides; since ARTWORK rows get no start
 * padding, the left padding here is the row's only inset.
 */
@Composable
fun Artwork(painter: Painter?, placeholderText: String, showPlaceholder: Boolean = true) {
    PelneTroSmallAvatar(
        modifier = Modifier.padding(horizontal = LIST_ITEM_HORIZONTAL_PADDING),
        painter = painter,
        placeholderText = placeholderText,
        showPlaceholder = showPlaceholder
    )
}

/**
 * Lays out a non-clickable row: background, then the leading slot, then the content. The color
 * parameter falls back to backgroundPrimary when it is null. Disabled rows only change colours
 * here; clicks are handled in ClickableListItem.
 */
@Composable
fun BaseListItem(
    modifier: Modifier = Modifier,
    color: Color? = null,
    title: String,
    subtitle: String? = null,
    headerType: ListItemHeaderType,
    enabled: Boolean = true,
    trailingModifier: Modifier = Modifier.padding(end = LIST_ITEM_HORIZONTAL_PADDING),
    compact: Boolean,
    showDivider: Boolean = true,
    leading: @Composable () -> Unit = {},
    trailing: @Composable (Modifier) -> Unit = {}
) {
    // For example, compact=true gives 12dp, and ARTWORK with a null or empty subtitle gives
    // spacing24; any other case gives 14dp.
    val verticalPadding: Dp = getBaseItemVerticalPadding(compact, subtitle, headerType)
    // Only NONE rows get a 16dp start inset, because they have no leading content. HeaderIcon,
    // Artwork and LargeHeaderIcon each pad themselves horizontally, which is why the other header
    // types get 0dp.
    val startPadding: Dp = when (headerType) {
        ListItemHeaderType.NONE -> LIST_ITEM_HORIZONTAL_PADDING
        else -> 0.dp
    }
    // ALERT_INFO rows put the subtitle directly under the title; every other type uses the theme's
    // spacing4 gap.
    val subtitleSpacing =
        if (headerType == ListItemHeaderType.ALERT_INFO) 0.dp else MainTheme.dimens.spacing4
    // The background is applied after whatever the caller's modifier holds, including the
    // clickable added by ClickableListItem.
    Row(
        modifier = modifier.background(color ?: MainTheme.colors.backgroundPrimary),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The leading slot is composed before the content, outside its start padding; an empty
        // slot takes no width.
        leading()
        // For ALERT_INFO the caller's trailingModifier is ignored and replaced by an 8dp end
        // padding.
        ListItemContent(
            trailingModifier = if (headerType == ListItemHeaderType.ALERT_INFO)
                Modifier.padding(end = ALERT_INFO_ITEM_VERTICAL_PADDING) else trailingModifier,
            title = title,
            subtitle = subtitle,
            startPadding = startPadding,
            subtitleSpacing = subtitleSpacing,
            verticalPadding = verticalPadding,
            enabled = enabled,
            showDivider = showDivider,
            trailing = trailing
        )
    }
}

/**
 * Wraps BaseListItem with a clickable on the row modifier, so taps anywhere on the row, including
 * the leading and trailing slots, call onClick. Unlike BaseListItem, enabled has no default here.
 * When enabled is false, the row both ignores clicks and draws with disabled colours.
 */
@Composable
fun ClickableListItem(
    modifier: Modifier = Modifier,
    color: Color? = null,
    title: String,
    subtitle: String? = null,
    trailingModifier: Modifier = Modifier.padding(end = LIST_ITEM_HORIZONTAL_PADDING),
    headerType: ListItemHeaderType,
    leading: @Composable () -> Unit = {},
    trailing: @Composable (Modifier) -> Unit = {},
    onClick: () -> Unit = {},
    enabled: Boolean,
    showDivider: Boolean = true,
    compact: Boolean
) {
    BaseListItem(
        modifier = modifier.clickable(enabled = enabled, onClick = onClick),
        color = color,
        title = title,
        subtitle = subtitle,
        headerType = headerType,
        enabled = enabled,
        trailingModifier = trailingModifier,
        compact = compact,
        showDivider = showDivider,
        leading = leading,
        trailing = trailing
    )
}

/**
 * Decorative leading icon centred in a box of fixed width. contentDescription is null, so
 * accessibility services skip it. The 16dp horizontal padding sits inside the 56dp box.
 */
@Composable
fun HeaderIcon(@DrawableRes icon: Int, color: Color = MainTheme.colors.contentPrimary) {
    Box(
        modifier = Modifier.width(HEADER_ICON_SIZE),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.padding(horizontal = LIST_ITEM_HORIZONTAL_PADDING),
            tint = color
        )
    }
}

/**
 * Leading icon for rows that pass a theme icon, a resource id or a painter. All three go straight
 * to PelneTroDeviceItemIcon at spacing48 size, together with the horizontal padding of the list.
 */
@Composable
fun LargeHeaderIcon(
    icons: Icons? = null,
    iconRes: Int? = null,
    painter: Painter? = null,
    color: Color = MainTheme.colors.contentPrimary
) {
    Column(
        modifier = Modifier.padding(horizontal = LIST_ITEM_HORIZONTAL_PADDING),
    ) {
        PelneTroDeviceItemIcon(
            modifier = Modifier.size(MainTheme.dimens.spacing48),
            icons = icons,
            integer = iconRes,
            painter = painter,
            tint = color
        )
    }
}

/**
 * Public because rows built elsewhere reuse the subtitle text style, paragraphSmall.
 */
@Composable
fun ListItemSubTitle(modifier: Modifier = Modifier, text: String, color: Color) =
    Subtitle(
        modifier = modifier,
        text = text,
        color = color,
        fontStyle = FontStyles.paragraphSmall,
    )

@Composable
private fun ListItemTitle(text: String, color: Color) =
    Title(
        text = text,
        color = color,
        textStyle = FontStyles.labelMedium,
    )

/**
 * Stacks the title and an optional subtitle. The title is always drawn, even when it is an empty
 * string. A subtitle is skipped only when it is null, so an empty subtitle still adds its top
 * spacing.
 */
@Composable
private fun Titles(
    modifier: Modifier = Modifier,
    horizontal: Alignment.Horizontal = Alignment.Start,
    title: String,
    subtitle: String?,
    subtitleSpacing: Dp = MainTheme.dimens.spacing4,
    titleColor: Color = MainTheme.colors.contentPrimary,
    subtitleColor: Color
) {
    Column(
        modifier = modifier,
        horizontalAlignment = horizontal
    ) {
        ListItemTitle(title, titleColor)
        subtitle?.let {
            ListItemSubTitle(
                modifier = Modifier.padding(top = subtitleSpacing),
                text = it,
                color = subtitleColor,
            )
        }
    }
}

/**
 * Trailing slot of TrailingIconListItem: optional text, then an optional icon. When both are null,
 * it emits an empty Row that still carries the modifier.
 */
@Composable
private fun TrailingIconTrailer(
    text: String?,
    icon: Int?,
    enabled: Boolean,
    onClick: (() -> Unit)?,
    iconColor: Color?,
    modifier: Modifier
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The text keeps its 16dp end gap even when no icon follows it.
        text?.let {
            TrailingTitles(
                modifier = Modifier.padding(end = MainTheme.dimens.spacing16),
                title = it,
                color = enabled.getSecondaryTitleColorBy()
            )
        }
        // The local modifier shadows the parameter. The outer modifier is already on the Row, and
        // the icon only gets a clickable.
        icon?.let { iconRes ->
            val modifier = if (onClick != null)
                // The icon is clickable only when a trailing handler exists, and it stops
                // responding when enabled is false.
                Modifier.clickable(enabled = enabled, onClick = onClick)
            else Modifier
            // When iconColor is null, the tint falls back to contentDisabled whatever the value of
            // enabled.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                modifier = modifier,
                tint = iconColor ?: MainTheme.colors.contentDisabled
            )
        }
    }
}

/**
 * End-aligned title and subtitle for the trailing slot, both drawn in one colour. When title and
 * text are both null, an empty title line is still drawn.
 */
@Composable
fun TrailingTitles(
    modifier: Modifier = Modifier,
    title: String? = null,
    subtitle: String? = null,
    color: Color? = null,
    // The other names callers give the title and its colour.
    text: String? = null,
    textColor: Color? = null,
) {
    // Precedence runs color, then textColor, then the theme default. For example, color=null with
    // textColor=Red gives Red for both lines.
    val color = color ?: textColor ?: MainTheme.colors.contentSecondary
    Titles(
        modifier = modifier,
        horizontal = Alignment.End,
        title = title ?: text.orEmpty(),
        subtitle = subtitle,
        titleColor = color,
        subtitleColor = color
    )
}

/**
 * Row with trailing titles. The trailer draws nothing when trailingTitle is null, so a
 * trailingSubtitle on its own is never shown. These rows never pass a background colour or
 * showDivider, so they keep the default background and always draw the divider.
 */
@Composable
fun TrailingTitlesListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    headerType: ListItemHeaderType,
    trailingTitle: String? = null,
    trailingSubtitle: String? = null,
    header: @Composable () -> Unit,
    onClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    compact: Boolean = false
) {
    // Its colour comes from enabled, so trailing text greys out along with the main titles.
    val trailer: @Composable (Modifier) -> Unit = { trailingModifier: Modifier ->
        trailingTitle?.let {
            TrailingTitles(
                modifier = trailingModifier,
                title = it,
                subtitle = trailingSubtitle,
                color = enabled.getSecondaryTitleColorBy()
            )
        }
    }
    // A null onClick builds a plain row. Any handler routes through ClickableListItem, which makes
    // the whole row clickable.
    if (onClick == null)
        BaseListItem(
            modifier = modifier,
            title = title,
            subtitle = subtitle,
            headerType = headerType,
            enabled = enabled,
            compact = compact,
            leading = header,
            trailing = trailer
        )
    else
        ClickableListItem(
            modifier,
            title = title,
            subtitle = subtitle,
            headerType = headerType,
            leading = header,
            trailing = trailer,
            onClick = onClick,
            enabled = enabled,
            compact = compact
        )
}

/**
 * Row whose trailing slot holds optional text and an optional icon. The icon can carry its own
 * trailingClick, separate from the row-wide onClick. Unlike TrailingTitlesListItem, it passes
 * color and showDivider through on both paths.
 */
@Composable
fun TrailingIconListItem(
    modifier: Modifier = Modifier,
    color: Color? = null,
    title: String,
    subtitle: String? = null,
    trailingTitle: String? = null,
    headerType: ListItemHeaderType,
    header: @Composable () -> Unit,
    trailingIcon: Int? = null,
    trailingIconColor: Color?,
    onClick: (() -> Unit)? = null,
    trailingClick: (() -> Unit)? = null,
    enabled: Boolean = true,
    showDivider: Boolean = true,
    compact: Boolean = false
) {
    // The trailer always composes TrailingIconTrailer, even when trailingTitle and trailingIcon
    // are both null.
    val trailer = @Composable { trailingModifier: Modifier ->
        TrailingIconTrailer(
            text = trailingTitle,
            icon = trailingIcon,
            enabled = enabled,
            onClick = trailingClick,
            iconColor = trailingIconColor,
            modifier = trailingModifier
        )
    }

    // The same split as TrailingTitlesListItem: a null onClick gives a plain row, and any handler
    // gives a clickable one.
    if (onClick == null)
        BaseListItem(
            modifier = modifier,
            color = color,
            title = title,
            subtitle = subtitle,
            headerType = headerType,
            enabled = enabled,
            compact = compact,
            showDivider = showDivider,
            leading = header,
            trailing = trailer
        )
    else
        ClickableListItem(
            modifier = modifier,
            color = color,
            title = title,
            subtitle = subtitle,
            headerType = headerType,
            leading = header,
            trailing = trailer,
            onClick = onClick,
            enabled = enabled,
            showDivider = showDivider,
            compact = compact
        )
}

/**
 * Compact row (12dp vertical padding). Its subtitle is shown as end-aligned trailing text, not
 * under the title. Passing an icon switches the header type from NONE to ICON and draws a
 * HeaderIcon tinted by enabled.
 */
@Composable
fun PelneTroCompactItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // No trailingSubtitle is passed, so the trailer shows at most one line.
    TrailingTitlesListItem(
        modifier = modifier,
        title = title,
        headerType = getHeaderType(icon),
        trailingTitle = subtitle,
        header = {
            icon?.let {
                HeaderIcon(it, enabled.getPrimaryColor())
            }
        },
        onClick = onClick,
        enabled = enabled,
        compact = true
    )
}

/**
 * Compact row with a trailing icon and alias parameters. The precedence differs between values.
 * For the title, every alias wins over title, so title="A" with label="B" shows "B". For the
 * trailing text, subtitle comes first. For the click, onClick comes last. trailingIconColor
 * defaults to contentDisabled, and passing null also ends up as contentDisabled in
 * TrailingIconTrailer.
 */
@Composable
fun PelneTroCompactItem(
    modifier: Modifier = Modifier,
    title: String = "",
    subtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color? = null,
    trailingIcon: Int? = null,
    trailingIconColor: Color? = MainTheme.colors.contentDisabled,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onTrailingClick: (() -> Unit)? = null,
    // The other names callers give the title, the subtitle, the icons and the click.
    label: String? = null, primaryText: String? = null, text: String? = null, headline: String? = null,
    description: String? = null, data: String? = null, trailing: String? = null, secondaryText: String? = null,
    supportingText: String? = null, iconRes: Int? = null, endIcon: Int? = null,
    compactChevronClick: (() -> Unit)? = null, onItemClick: (() -> Unit)? = null, content: String? = null,
    headlineText: String? = null, subTitle: String? = null, iconId: Int? = null, iconTint: Color? = null,
    leadingDrawable: Int? = null, tintLeadingIconToColor: Color? = null,
    endIconId: Int? = null, leadIconResId: Int? = null, onClickItem: (() -> Unit)? = null,
) {
    // The first non-null id wins, and the result also decides the header type through
    // getHeaderType.
    val icon = icon ?: iconRes ?: iconId ?: leadingDrawable ?: leadIconResId
    // When every colour alias is null, HeaderIcon falls back to the enabled-based primary colour.
    val iconColor = iconColor ?: iconTint ?: tintLeadingIconToColor
    TrailingIconListItem(
        modifier = modifier,
        title = label ?: primaryText ?: text ?: headline ?: content ?: headlineText ?: title,
        trailingTitle = subtitle ?: description ?: data ?: trailing ?: secondaryText ?: supportingText ?: subTitle,
        headerType = getHeaderType(icon),
        header = {
            icon?.let {
                // An explicit icon colour is kept even when the row is disabled.
                HeaderIcon(it, iconColor ?: enabled.getPrimaryColor())
            }
        },
        trailingIcon = trailingIcon ?: endIcon ?: endIconId,
        trailingIconColor = trailingIconColor,
        onClick = compactChevronClick ?: onItemClick ?: onClickItem ?: onClick,
        trailingClick = onTrailingClick,
        enabled = enabled,
        compact = true
    )
}

/**
 * Row with a large themed icon, always laid out as ARTWORK. It therefore gets no start padding
 * and, with no subtitle, 24dp vertical padding. When every icon alias is null, the leading slot is
 * empty and the titles begin at the row edge.
 */
@Composable
fun PelneTroLargeIconListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    trailingTitle: String? = null,
    trailingSubtitle: String? = null,
    icon: Icons? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    // The other names callers give the icon, the subtitle, the trailing title and the click.
    imageRes: Icons? = null, leadingIconSrc: Icons? = null, subTitle: String? = null, description: String? = null,
    statusText: String? = null, callout: String? = null, onItemClick: (() -> Unit)? = null,
) {
    // icon wins over imageRes, which wins over leadingIconSrc.
    val icon = icon ?: imageRes ?: leadingIconSrc
    // Subtitle precedence is subtitle, subTitle, then description. Trailing title precedence is
    // trailingTitle, statusText, then callout.
    TrailingTitlesListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle ?: subTitle ?: description,
        headerType = ListItemHeaderType.ARTWORK,
        trailingTitle = trailingTitle ?: statusText ?: callout,
        trailingSubtitle = trailingSubtitle,
        header = {
            icon?.let { LargeHeaderIcon(icons = it) }
        },
        onClick = onItemClick ?: onClick,
        enabled = enabled,
        compact = false
    )
}

/**
 * Row with an avatar header. A null painter is passed on to the avatar together with
 * placeholderText. The header type is fixed to ARTWORK.
 */
@Composable
fun PelneTroListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    placeholderText: String,
    trailingTitle: String? = null,
    trailingSubtitle: String? = null,
    painter: Painter?,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    // compact=false plus ARTWORK means a row without a subtitle gets spacing24 vertical padding
    // instead of 14dp.
    TrailingTitlesListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        headerType = ListItemHeaderType.ARTWORK,
        trailingTitle = trailingTitle,
        trailingSubtitle = trailingSubtitle,
        header = {
            Artwork(painter, placeholderText)
        },
        onClick = onClick,
        enabled = enabled,
        compact = false
    )
}

/**
 * Row with an optional drawable header. With no icon, it becomes a NONE row with a 16dp start
 * inset.
 */
@Composable
fun PelneTroListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    trailingTitle: String? = null,
    trailingSubtitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color? = null,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null
) {
    TrailingTitlesListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        headerType = getHeaderType(icon),
        trailingTitle = trailingTitle,
        trailingSubtitle = trailingSubtitle,
        header = {
            icon?.let {
                // An explicit iconColor is kept when the row is disabled. Without one, the tint
                // follows enabled.
                HeaderIcon(it, iconColor ?: enabled.getPrimaryColor())
            }
        },
        onClick = onClick,
        enabled = enabled,
        compact = false
    )
}

/**
 * Avatar row with a trailing icon. Here icon and color describe the trailing icon and its tint,
 * not the leading header.
 */
@Composable
fun PelneTroListItem(
    modifier: Modifier = Modifier,
    title: String,
    subtitle: String? = null,
    trailingTitle: String? = null,
    placeholderText: String,
    @DrawableRes icon: Int? = null,
    color: Color = MainTheme.colors.contentDisabled,
    painter: Painter?,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onTrailingClick: (() -> Unit)? = null
) {
    // onTrailingClick goes only to the trailing icon, while onClick covers the rest of the row.
    TrailingIconListItem(
        modifier = modifier,
        title = title,
        subtitle = subtitle,
        trailingTitle = trailingTitle,
        headerType = ListItemHeaderType.ARTWORK,
        header = {
            Artwork(painter, placeholderText)
        },
        trailingIcon = icon,
        trailingIconColor = color,
        onClick = onClick,
        trailingClick = onTrailingClick,
        enabled = enabled,
        compact = false
    )
}

/**
 * General row with alias parameters. Here color is the row background. For the title and the
 * click, the aliases win over title and onClick. For the subtitle and the trailing text, the
 * canonical name comes first. trailingIconTint wins over trailingIconColor.
 */
@Composable
fun PelneTroListItem(
    modifier: Modifier = Modifier,
    color: Color? = null,
    title: String = "",
    subtitle: String? = null,
    trailingTitle: String? = null,
    @DrawableRes icon: Int? = null,
    iconColor: Color? = null,
    @DrawableRes trailingIcon: Int? = null,
    trailingIconColor: Color? = MainTheme.colors.contentDisabled,
    enabled: Boolean = true,
    showDivider: Boolean = true,
    onClick: (() -> Unit)? = null,
    onTrailingClick: (() -> Unit)? = null,
    // The other names callers give the title, subtitle, trailing title, trailing icon and click.
    text: String? = null, label: String? = null, header: String? = null, mainText: String? = null,
    description: String? = null, secondaryText: String? = null, subTitle: String? = null, message: String? = null,
    secondary: String? = null, subHeader: String? = null, trailingText: String? = null, value: String? = null, trailing: String? = null,
    trailingIconResId: Int? = null, onItemClicked: (() -> Unit)? = null, onTap: (() -> Unit)? = null,
    content: String? = null, subContent: String? = null, endIconResId: Int? = null, primaryText: String? = null,
    subText: String? = null, details: String? = null, trailingIconTint: Color? = null,
    titleText: String? = null, actionOnClick: (() -> Unit)? = null, headline: String? = null,
) {
    // For example, title="A" with text="B" shows "B", but subtitle="S" with description="D" shows
    // "S".
    TrailingIconListItem(
        modifier = modifier,
        color = color,
        title = text ?: label ?: header ?: mainText ?: content ?: primaryText ?: titleText ?: headline ?: title,
        subtitle = subtitle ?: description ?: secondaryText ?: subTitle ?: message ?: secondary ?: subHeader ?: subContent ?: subText ?: details,
        trailingTitle = trailingTitle ?: trailingText ?: value ?: trailing,
        headerType = getHeaderType(icon),
        header = {
            icon?.let {
                // The leading icon's tint ignores color, which only sets the background.
                HeaderIcon(it, iconColor ?: enabled.getPrimaryColor())
            }
        },
        trailingIcon = trailingIcon ?: trailingIconResId ?: endIconResId,
        trailingIconColor = trailingIconTint ?: trailingIconColor,
        onClick = onItemClicked ?: onTap ?: actionOnClick ?: onClick,
        trailingClick = onTrailingClick,
        enabled = enabled,
        showDivider = showDivider,
        compact = false
    )
}

/**
 * Chooses the vertical padding of the titles. compact takes priority over header type and
 * subtitle. An ARTWORK row gets extra room when no subtitle line fills it, and null and "" count
 * the same.
 */
@Composable
private fun getBaseItemVerticalPadding(
    compact: Boolean,
    subtitle: String?,
    headerType: ListItemHeaderType
): Dp {
    return if (compact)
        COMPACT_ITEM_VERTICAL_PADDING
    else if (headerType == ListItemHeaderType.ARTWORK && subtitle.isNullOrEmpty())
        MainTheme.dimens.spacing24
    else LIST_ITEM_VERTICAL_PADDING
}

/**
 * Colour of titles and header icons: contentPrimary when enabled, contentDisabled otherwise.
 */
@Composable
private fun Boolean.getPrimaryColor() =
    if (this) MainTheme.colors.contentPrimary else MainTheme.colors.contentDisabled

/**
 * Colour of subtitles and trailing text, public for use by other rows. It gives contentSecondary
 * when enabled and contentDisabled otherwise.
 */
@Composable
fun Boolean.getSecondaryTitleColorBy() =
    if (this) MainTheme.colors.contentSecondary else MainTheme.colors.contentDisabled

/**
 * Only ever yields NONE or ICON. ARTWORK and ALERT_INFO must be passed explicitly by the caller.
 */
fun getHeaderType(icon: Int?) = if (icon == null) ListItemHeaderType.NONE else ListItemHeaderType.ICON
