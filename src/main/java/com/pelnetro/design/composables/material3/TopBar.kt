/*
 * Two public top bars accept several alternate names for the title, navigation icon and click
 * handler, reduce each to one value, and pass it to BaseMaterial3TopBar. That builder switches on
 * a Material3TopBarType to render either the Material 3 medium or the center-aligned app bar. It
 * applies a different theme text style to the title in each case. NavIcon is added only when an
 * icon resource resolves to non-null. Unless the caller gives colors, both bars use the theme's
 * primary background as the container color.
 */
package com.pelnetro.design.composables.material3

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MediumTopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBarScrollBehavior
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.pelnetro.design.composables.PelneTroHeaderLargeText
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.theme.MainTheme

/* -------------------------------------------------------------------------
 * High-level public components
 * ---------------------------------------------------------------------- */
@Composable
fun PelneTroCenterAlignedTopBar(
    title: String? = null,
    navigationIconRes: Int? = null,
    actions: @Composable RowScope.() -> Unit = {},
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors =
        TopAppBarDefaults.topAppBarColors(containerColor = MainTheme.colors.backgroundPrimary),
    scrollBehavior: TopAppBarScrollBehavior? = null,
    expandedHeight: Dp = TopAppBarDefaults.TopAppBarExpandedHeight,
    // The other names callers give the title, the navigation icon and its click.
    navigationIcon: Int? = null,
    pageTitle: String? = null,
    navigationActionIconId: Int? = null,
    onBackPressed: (() -> Unit)? = null,
    onNavigationClick: () -> Unit = {}
) {
    // title takes precedence over pageTitle. If both are null the bar still renders, with an empty
    // title string.
    val title = title ?: pageTitle.orEmpty()
    // This is the first non-null of the three icon names. For example, navigationIcon = A with
    // navigationActionIconId = B gives A. If all three are null, no navigation button is shown.
    val navigationIconRes = navigationIconRes ?: navigationIcon ?: navigationActionIconId
    // A non-null onBackPressed replaces onNavigationClick entirely. Without either, the click is a
    // no-op.
    val onNavigationClick = onBackPressed ?: onNavigationClick
    // Only the center-aligned height is passed. The medium heights keep their defaults and are
    // ignored by the CenterAligned branch.
    BaseMaterial3TopBar(
        title = title,
        navigationIconRes = navigationIconRes,
        actions = actions,
        windowInsets = windowInsets,
        colors = colors,
        scrollBehavior = scrollBehavior,
        type = Material3TopBarType.CenterAligned,
        centerAlignedExpandedHeight = expandedHeight,
        onNavigationClick = onNavigationClick,
    )
}

/**
 * The medium bar requires a title and offers no alias for it, unlike the center-aligned bar.
 */
@Composable
fun PelneTroMediumTopBar(
    title: String,
    navigationIconRes: Int? = null,
    actions: @Composable RowScope.() -> Unit = {},
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors =
        TopAppBarDefaults.topAppBarColors(containerColor = MainTheme.colors.backgroundPrimary),
    scrollBehavior: TopAppBarScrollBehavior? = null,
    collapsedHeight: Dp = TopAppBarDefaults.MediumAppBarCollapsedHeight,
    expandedHeight: Dp = TopAppBarDefaults.MediumAppBarExpandedHeight,
    onNavigationClick: () -> Unit = {},
    // The other names callers give the navigation icon and its click.
    startIcon: Int? = null, navigationIcon: Int? = null, leadingIcon: Int? = null,
    onStartIconClick: (() -> Unit)? = null, onBack: (() -> Unit)? = null, onTapAction: (() -> Unit)? = null,
) {
    // The main name is checked first, then the aliases in order. For example, startIcon = A with
    // leadingIcon = B gives A.
    val navigationIconRes = navigationIconRes ?: startIcon ?: navigationIcon ?: leadingIcon
    // Unlike the icon, the aliases win over onNavigationClick here, since its default is a
    // non-null no-op. For example, onBack = X with onNavigationClick = Y gives X.
    val onNavigationClick = onStartIconClick ?: onBack ?: onTapAction ?: onNavigationClick
    BaseMaterial3TopBar(
        title = title,
        navigationIconRes = navigationIconRes,
        actions = actions,
        windowInsets = windowInsets,
        colors = colors,
        scrollBehavior = scrollBehavior,
        type = Material3TopBarType.Medium,
        mediumCollapsedHeight = collapsedHeight,
        mediumExpandedHeight = expandedHeight,
        onNavigationClick = onNavigationClick,
    )
}

/* -------------------------------------------------------------------------
 * Common builder for Material 3 TopAppBar variants
 * ---------------------------------------------------------------------- */
@Composable
fun BaseMaterial3TopBar(
    title: String,
    navigationIconRes: Int?,
    actions: @Composable RowScope.() -> Unit = {},
    windowInsets: WindowInsets = TopAppBarDefaults.windowInsets,
    colors: TopAppBarColors,
    scrollBehavior: TopAppBarScrollBehavior? = null,
    type: Material3TopBarType,
    // Medium
    mediumCollapsedHeight: Dp = TopAppBarDefaults.MediumAppBarCollapsedHeight,
    mediumExpandedHeight: Dp = TopAppBarDefaults.MediumAppBarExpandedHeight,
    // CenterAligned
    centerAlignedExpandedHeight: Dp = TopAppBarDefaults.TopAppBarExpandedHeight,
    // Common
    onNavigationClick: () -> Unit = {}
) {
    // Each type maps to its own Material 3 bar. The shared slots (actions, insets, colors, scroll
    // behavior) are passed the same way to both.
    when (type) {
        // The medium bar shows its title in the large header text style. It receives both the
        // collapsed and the expanded height, so scroll behavior can move between them.
        Material3TopBarType.Medium -> MediumTopAppBar(
            title = { PelneTroHeaderLargeText(text = title) },
            navigationIcon = {
                navigationIconRes?.let {
                    // When navigationIconRes is null the slot emits nothing, so no button appears
                    // and onNavigationClick is never attached.
                    NavIcon(it, onNavigationClick)
                }
            },
            actions = actions,
            collapsedHeight = mediumCollapsedHeight,
            expandedHeight = mediumExpandedHeight,
            windowInsets = windowInsets,
            colors = colors,
            scrollBehavior = scrollBehavior
        )

        // The center-aligned bar uses the large label text style and takes only a single expanded
        // height.
        Material3TopBarType.CenterAligned -> CenterAlignedTopAppBar(
            title = { PelneTroLabelLargeText(text = title) },
            navigationIcon = {
                navigationIconRes?.let {
                    NavIcon(it, onNavigationClick)
                }
            },
            actions = actions,
            expandedHeight = centerAlignedExpandedHeight,
            windowInsets = windowInsets,
            colors = colors,
            scrollBehavior = scrollBehavior
        )
    }
}

/**
 * Renders the resource as an icon sized to the theme's spacing24 dimension, with no content
 * description.
 */
@Composable
fun NavIcon(navigationIconRes: Int, onNavigationClick: () -> Unit) {
    // The whole IconButton is the touch target, and it invokes onNavigationClick on each tap.
    IconButton(onClick = onNavigationClick) {
        Icon(
            modifier = Modifier.size(MainTheme.dimens.spacing24),
            painter = painterResource(navigationIconRes),
            contentDescription = null
        )
    }
}
