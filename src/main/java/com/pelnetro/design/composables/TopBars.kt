/*
 * Draws the app's Material 3 top app bar with an optional navigation icon, a title and an actions
 * slot. Both PelneTroTopBar overloads only choose values and build the actions content. They then
 * hand everything to BaseTopBar, which places the title, NavIcon and actions inside TopAppBar with
 * the chosen colors. The first overload folds many alternative parameter names into one value each
 * and fills the actions row with up to two ActionIcon buttons, while the second puts a single
 * ActionText there. No state is kept, and every value is recomputed from the arguments on each
 * recomposition.
 */
package com.pelnetro.design.composables

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.pelnetro.design.theme.MainTheme

/**
 * Callers may pass a value under any of several names. Within each elvis chain the first non-null
 * argument wins, and the canonical parameter supplies the fallback. With no title argument at all,
 * the bar shows the empty default title.
 */
@Composable
fun PelneTroTopBar(
    title: String = "",
    navIcon: Int? = null,
    containerColor: Color = MainTheme.colors.backgroundPrimary,
    contentColor: Color = MainTheme.colors.contentPrimary,
    onNavClick: () -> Unit = {},
    leadingIcon: Int? = null,
    onLeadingClick: () -> Unit = {},
    trailingIcon: Int? = null,
    onTrailingClick: () -> Unit = {},
    // The other names callers give the title, the navigation icon and its click, and the trailing icon.
    text: String? = null, titleText: String? = null, name: String? = null, backgroundColor: Color? = null,
    navigationIcon: Int? = null, icon: Int? = null, leftIcon: Int? = null, startIcon: Int? = null, iconResId: Int? = null,
    iconId: Int? = null, backIcon: Int? = null, titleIcon: Int? = null, navigationIconResId: Int? = null, startIconRes: Int? = null,
    leftIconRes: Int? = null, leadingIconId: Int? = null, leftIconResId: Int? = null, navIconResId: Int? = null,
    onNavigationClick: (() -> Unit)? = null, onBackClick: (() -> Unit)? = null, onLeftClick: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null, onStartIconClick: (() -> Unit)? = null, onNavigationIconClick: (() -> Unit)? = null,
    onBackPressed: (() -> Unit)? = null, onLeftIconClick: (() -> Unit)? = null, onIconClick: (() -> Unit)? = null,
    onLeftIconClicked: (() -> Unit)? = null, onClickLeft: (() -> Unit)? = null, onClickNavigation: (() -> Unit)? = null,
    onStartIconClicked: (() -> Unit)? = null, onLeadingIconClick: (() -> Unit)? = null, onNavigationIconPress: (() -> Unit)? = null,
    onNavigation: (() -> Unit)? = null, iconClick: (() -> Unit)? = null, onNavClicked: (() -> Unit)? = null,
    onIconStartClick: (() -> Unit)? = null, onClickBack: (() -> Unit)? = null, onIconPress: (() -> Unit)? = null,
    startNavigationIconId: Int? = null, onStartNavigationClicked: (() -> Unit)? = null, navIconId: Int? = null,
    endActionIconId: Int? = null, onEndActionClicked: (() -> Unit)? = null,
    endIcon: Int? = null, rightIcon: Int? = null, actionIcon: Int? = null, action: Int? = null, trailingIconId: Int? = null,
    actionIconResId: Int? = null, onEndIconClicked: (() -> Unit)? = null, onActionPressed: (() -> Unit)? = null,
    onTrailingIconClick: (() -> Unit)? = null, onClickAction: (() -> Unit)? = null,
    onTitleIconClicked: (() -> Unit)? = null, left: Int? = null, right: Int? = null,
) {
    // Example: titleText = "Cart" and title = "Home" gives "Cart", because text is null and
    // titleText comes before title. The navigation icon is checked from navIcon first to left
    // last, and if every one is null BaseTopBar draws no navigation icon. The click chain always
    // resolves, because onNavClick itself is non-null.
    BaseTopBar(
        title = text ?: titleText ?: name ?: title,
        navIcon = navIcon ?: navigationIcon ?: icon ?: leftIcon ?: startIcon ?: iconResId ?: iconId ?: backIcon ?: titleIcon
            ?: navigationIconResId ?: startIconRes ?: leftIconRes ?: leadingIconId ?: leftIconResId ?: navIconResId ?: startNavigationIconId ?: navIconId ?: left,
        containerColor = backgroundColor ?: containerColor,
        contentColor = contentColor,
        onNavClick = onNavigationClick ?: onBackClick ?: onLeftClick ?: onBack ?: onStartIconClick ?: onNavigationIconClick
            ?: onBackPressed ?: onLeftIconClick ?: onIconClick ?: onLeftIconClicked ?: onClickLeft ?: onClickNavigation
            ?: onStartIconClicked ?: onLeadingIconClick ?: onNavigationIconPress ?: onNavigation ?: iconClick ?: onNavClicked ?: onIconStartClick ?: onClickBack ?: onStartNavigationClicked ?: onIconPress ?: onTitleIconClicked ?: onNavClick,
        actions = {
            leadingIcon?.let {
                // The leading icon always uses onLeadingClick, and none of the alias callbacks
                // reach it.
                ActionIcon(
                    icon = it,
                    onClick = onLeadingClick
                )
            }
            (trailingIcon ?: endIcon ?: rightIcon ?: actionIcon ?: action ?: trailingIconId ?: actionIconResId ?: endActionIconId ?: right)?.let {
                // Placed after the leading icon in the row, with start padding separating the two.
                // The icon resolves from trailingIcon first to right last. The click resolves the
                // alias callbacks before onTrailingClick, so passing both onTrailingIconClick and
                // onTrailingClick runs only the former.
                ActionIcon(
                    modifier = Modifier
                        .padding(start = MainTheme.dimens.spacing12),
                    icon = it,
                    onClick = onTrailingIconClick ?: onClickAction ?: onEndIconClicked ?: onActionPressed ?: onEndActionClicked ?: onTrailingClick
                )
            }
        }
    )
}

/**
 * Chosen by overload resolution whenever actionText is given, since the other overload has no such
 * parameter. Here the title must be passed explicitly.
 */
@Composable
fun PelneTroTopBar(
    title: String,
    navIcon: Int? = null,
    containerColor: Color = MainTheme.colors.backgroundPrimary,
    contentColor: Color = MainTheme.colors.contentPrimary,
    onNavClick: () -> Unit = {},
    actionText: String,
    onActionTextClick: () -> Unit = {}
) {
    // End padding keeps the text off the bar's edge, and the text color follows contentColor.
    BaseTopBar(
        title = title,
        navIcon = navIcon,
        containerColor = containerColor,
        contentColor = contentColor,
        onNavClick = onNavClick,
        actions = {
            ActionText(
                modifier = Modifier
                    .padding(end = MainTheme.dimens.spacing12),
                text = actionText,
                color = contentColor, onClick = onActionTextClick
            )
        }
    )
}

/**
 * icon is a drawable resource id loaded through painterResource, and the button has no content
 * description.
 */
@Composable
fun ActionIcon(
    modifier: Modifier = Modifier,
    icon: Int,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, modifier = modifier) {
        // The tint is fixed to the theme's contentPrimary, not to the contentColor passed to the
        // top bar.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            tint = MainTheme.colors.contentPrimary
        )
    }
}

@Composable
fun BaseTopBar(
    title: String,
    navIcon: Int?,
    containerColor: Color = MainTheme.colors.backgroundPrimary,
    contentColor: Color = MainTheme.colors.contentPrimary,
    secondaryContentColor: Color = MainTheme.colors.contentSecondary,
    onNavClick: () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {}
) {
    // A zero elevation makes the shadow modifier below draw nothing visible.
    val baseElevation = 0.dp
    // titleContentColor and actionIconContentColor both take contentColor, so the actions content
    // inherits it unless it sets its own tint. A null navIcon leaves the navigation slot empty.
    TopAppBar(
        title = {
            Title(text = title, color = contentColor)
        },
        modifier = Modifier.shadow(baseElevation),
        navigationIcon = {
            navIcon?.let { nImage ->
                NavIcon(nImage, onNavClick)
            }
        },
        actions = actions,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = containerColor,
            titleContentColor = contentColor,
            actionIconContentColor = contentColor
        )
    )
}

@Composable
fun NavIcon(icon: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // With no tint given, Icon uses the current content color provided by TopAppBar, and its
        // size is fixed to spacing24.
        Icon(
            painter = painterResource(id = icon),
            contentDescription = null,
            modifier = Modifier.size(MainTheme.dimens.spacing24)
        )
    }
}
