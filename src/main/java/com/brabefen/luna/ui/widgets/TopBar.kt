/*
 * Builds a flat top app bar with a one-line ellipsized title and a clickable navigation icon. The
 * navigation icon can carry a small tinted badge, and the action slot can hold a panic button. The
 * caller supplies both click handlers: the navigation icon calls onHamburgerIconClick, and the
 * panic button gives haptic feedback on the current view before calling onPanicClick. Colors and
 * spacing come from MainTheme.
 */
package com.brabefen.luna.ui.widgets

import android.view.HapticFeedbackConstants
import androidx.annotation.DrawableRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.Title
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

@Composable
fun TopBar(
    title: String,
    @DrawableRes hamburgerIconRes: Int = Icons.HAMBURGER.resId,
    showPanicButton: Boolean = false,
    onHamburgerIconClick: () -> Unit,
    onPanicClick: () -> Unit = {},
    @DrawableRes badgeIconRes: Int? = null
) {
    // The background uses the theme's disabled background color, and elevation is zero below, so
    // the bar draws no shadow.
    val backgroundColor = MainTheme.colors.backgroundDisabled
    val textColor = MainTheme.colors.contentPrimary

    TopAppBar(
        title = {
            Title(
                text = title,
                color = MainTheme.colors.contentPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        },
        navigationIcon = {
            IconButton(onClick = onHamburgerIconClick) {
                // TopStart keeps the main icon at the box origin, and the badge aligns itself to
                // TopEnd, so both are placed within the same box bounds.
                Box(contentAlignment = Alignment.TopStart) {
                    Icon(
                        painter = painterResource(hamburgerIconRes),
                        contentDescription = null
                    )

                    // Small badge drawn over the top end corner of the navigation icon
                    if (badgeIconRes != null) {
                        // An x offset of 3.dp and a y offset of -3.dp push the badge right and up,
                        // partly outside the icon's corner.
                        val badgeOffset = 3.dp
                        Icon(
                            painter = painterResource(badgeIconRes),
                            contentDescription = null,
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = badgeOffset, y = -badgeOffset),
                            tint = MainTheme.colors.backgroundAccent
                        )
                    }
                }
            }
        },
        actions = {
            if (showPanicButton) {
                // When showPanicButton is false the actions slot stays empty, so onPanicClick can
                // never be triggered.
                PanicButtonIcon(onClick = onPanicClick)
            }
        },
        backgroundColor = backgroundColor,
        contentColor = textColor,
        elevation = 0.dp
    )
}

@Preview
@Composable
fun TopBarPreview() {
    TopBar(
        title = "My House",
        showPanicButton = true,
        onHamburgerIconClick = {},
        onPanicClick = {}
    )
}

@Preview
@Composable
fun TopBarColorIconPreview() {
    TopBar(
        title = "House of Pain",
        showPanicButton = true,
        onHamburgerIconClick = {},
        onPanicClick = {},
        // drawable resource id
        badgeIconRes = 2131231192
    )
}

@Composable
private fun PanicButtonIcon(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The hosting View is read here because performHapticFeedback is a View method.
    val haptic = LocalView.current

    // clickable comes before padding in the modifier chain, so the end padding is part of the tap
    // target.
    Box(
        modifier = modifier
            .clickable {
                // The feedback runs before onClick, so it still happens if the callback navigates
                // away or throws.
                haptic.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onClick()
            }
            .padding(end = MainTheme.dimens.spacing16),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(Icons.PANIC_BUTTON.resId),
            contentDescription = null,
            tint = MainTheme.colors.contentNegative
        )
    }
}
