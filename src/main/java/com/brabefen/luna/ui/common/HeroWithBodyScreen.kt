/*
 * Builds a themed screen with a top bar, a bottom dock of buttons and a scrollable body. The top
 * bar shows a back arrow and a close mark only when their flags are set, each wired to its own
 * callback. The body shows a hero slot or, failing that, a product image from a URL, followed by
 * an optional footer.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * heroContent takes priority over imageUrl, and with both null no hero is drawn. Both click
 * callbacks default to no-ops, so setting a flag without its callback shows an icon that does
 * nothing.
 */
@Composable
fun HeroWithBodyScreen(
    title: String,
    heroContent: (@Composable (Modifier) -> Unit)? = null,
    footerContent: (@Composable (Modifier) -> Unit)? = null,
    showCloseIcon: Boolean = false,
    showBackIcon: Boolean = false,
    onActionClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    dockButtons: @Composable () -> Unit = {},
    imageUrl: String? = null
) {
    MainTheme() {
        Surface {
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = title,
                        navIcon = if (showBackIcon) Icons.ARROW_LEFT.resId else null,
                        onNavClick = onBackClick,
                        trailingIcon = if (showCloseIcon) Icons.XMARK.resId else null,
                        onTrailingClick = onActionClick
                    )
                },
                bottomBar = {
                    PelneTroButtonDock {
                        // Dock buttons stack toward the bottom, separated by the theme's spacing12
                        // gap.
                        Column(
                            verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing12, alignment = Alignment.Bottom),
                            horizontalAlignment = Alignment.Start
                        ) {
                            dockButtons()
                        }
                    }
                },
                content = { paddingValues ->
                    ConstraintLayout(modifier = Modifier.padding(paddingValues).fillMaxHeight()) {
                        // The Scaffold's paddingValues keep the body clear of both bars, and the
                        // remembered scroll state keeps its position across recompositions.
                        Column(modifier = Modifier.verticalScroll(rememberScrollState()).fillMaxSize()) {
                            if (heroContent != null) {
                                // The hero gets a bare Modifier, so its size and padding are left
                                // to the caller.
                                heroContent(Modifier)
                            } else if (imageUrl != null) {
                                ProductImage(Modifier, imageUrl)
                            }
                            // The footer is skipped when null; otherwise it fills the width with
                            // the theme's spacing16 above and below.
                            footerContent?.invoke(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = MainTheme.dimens.spacing16)
                            )
                        }
                    }
                }
            )
        }
    }
}
