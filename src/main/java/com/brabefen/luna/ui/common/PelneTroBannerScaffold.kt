/*
 * Layers a banner driven by a BannerState over screen content, optionally with a modal overlay,
 * and offers a Material Scaffold wrapper that accepts several parameter names for the same banner
 * inputs. PelneTroBannerScaffold folds those names into one click handler and one visibility flag,
 * then hands them to PelneTroBannerContainer. The container draws content, overlay and banner in
 * that order. Banner reads the state and picks one of four design-system variants.
 * rememberPelneTroBannerState creates the BannerState that the caller passes back in and that
 * Banner can hide.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.DrawerDefaults
import androidx.compose.material.FabPosition
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.ScaffoldState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.contentColorFor
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp

import com.pelnetro.design.composables.banner.BannerType
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroNeutralBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.banner.PelneTroWarningBanner

/**
 * Box stacks its children in order, so content sits at the bottom, the optional overlay covers it,
 * and the banner is drawn last, on top at TopStart unless bannerModifier places it elsewhere.
 */
@Suppress("MagicNumber")
@Composable
fun PelneTroBannerContainer(
    modifier: Modifier = Modifier,
    bannerModifier: Modifier = Modifier,
    bannerState: BannerState,
    modal: Boolean = false,
    onClick: ((BannerType) -> Unit)? = null,
    showBanner: Boolean = true,
    content: @Composable () -> Unit
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        content()
        // The overlay exists only while a banner is actually visible in modal mode, so a modal
        // container with a hidden or suppressed banner leaves the content fully interactive.
        if (modal && showBanner && bannerState.isShowing) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { /* Full-size overlay keeps pointer events from reaching the content below */ }
            )
        }
        // Drawn after the overlay so the banner stays above it and still gets touches; when
        // showBanner is false nothing is composed here, even if bannerState says it is showing.
        if (showBanner) Banner(bannerModifier, bannerState, onClick)
    }
}

@Composable
fun PelneTroBannerScaffold(
    modifier: Modifier = Modifier,
    bannerModifier: Modifier = Modifier,
    bannerState: BannerState,
    modal: Boolean = false,
    onClick: ((BannerType) -> Unit)? = null,
    scaffoldState: ScaffoldState = rememberScaffoldState(),
    topBar: @Composable () -> Unit = { },
    bottomBar: @Composable () -> Unit = { },
    snackbarHost: @Composable (SnackbarHostState) -> Unit = { },
    floatingActionButton: @Composable () -> Unit = { },
    floatingActionButtonPosition: FabPosition = FabPosition.End,
    isFloatingActionButtonDocked: Boolean = false,
    drawerContent: (@Composable ColumnScope.() -> Unit)? = null,
    drawerGesturesEnabled: Boolean = true,
    drawerShape: Shape = MaterialTheme.shapes.large,
    drawerElevation: Dp = DrawerDefaults.Elevation,
    drawerBackgroundColor: Color = MaterialTheme.colors.surface,
    drawerContentColor: Color = contentColorFor(drawerBackgroundColor),
    drawerScrimColor: Color = DrawerDefaults.scrimColor,
    backgroundColor: Color = MaterialTheme.colors.background,
    contentColor: Color = contentColorFor(backgroundColor),
    // The other names callers give the banner's click. The banner always sits at the top, and whether it can be
    // closed is set by each show, so dismissable and stuckToTop change nothing.
    onDismiss: ((BannerType) -> Unit)? = null,
    onDismissBanner: (() -> Unit)? = null,
    onBannerClick: ((BannerType) -> Unit)? = null,
    onBannerDismiss: ((BannerType) -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    // False keeps the banner from drawing whatever its state holds (showUndoBanner: the other name callers give it).
    showBanner: Boolean = true,
    showUndoBanner: Boolean? = null,
    dismissable: Boolean = true,
    stuckToTop: Boolean = true,
    content: @Composable (PaddingValues) -> Unit
) {
    // Shadows the parameter: onDismissRequest is used only when onDismissBanner is null.
    val onDismissBanner = onDismissBanner ?: onDismissRequest
    // A non-null showUndoBanner wins over showBanner, so showUndoBanner = false with showBanner =
    // true hides the banner.
    val showBanner = showUndoBanner ?: showBanner
    // First non-null in this order wins: onClick, onDismiss, onBannerClick, onBannerDismiss, then
    // the no-argument dismiss wrapped to ignore the type. Example: passing only onDismissRequest =
    // { close() } yields a handler that calls close() for any banner type. If all are null,
    // onClick stays null and Banner falls back to state.hide().
    val onClick = onClick ?: onDismiss ?: onBannerClick ?: onBannerDismiss ?: onDismissBanner?.let { dismiss -> { _: BannerType -> dismiss() } }
    // The whole Scaffold, top bar included, is the container's content, so the banner and any
    // modal overlay are drawn above the top bar too.
    PelneTroBannerContainer(modifier, bannerModifier, bannerState, modal, onClick, showBanner) {
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            scaffoldState = scaffoldState,
            topBar = topBar,
            bottomBar = bottomBar,
            snackbarHost = snackbarHost,
            floatingActionButton = floatingActionButton,
            floatingActionButtonPosition = floatingActionButtonPosition,
            isFloatingActionButtonDocked = isFloatingActionButtonDocked,
            drawerContent = drawerContent,
            drawerGesturesEnabled = drawerGesturesEnabled,
            drawerShape = drawerShape,
            drawerElevation = drawerElevation,
            drawerBackgroundColor = drawerBackgroundColor,
            drawerContentColor = drawerContentColor,
            drawerScrimColor = drawerScrimColor,
            backgroundColor = backgroundColor,
            contentColor = contentColor,
            content = content
        )
    }
}

/**
 * Draws nothing unless state.isShowing; otherwise bannerType selects one of four variants that all
 * receive the same field mapping. The Boolean the variant passes to onDismiss is ignored. A
 * non-null onClick gets the banner type, and the state is then left for the caller to hide; with
 * no onClick, the banner hides its own state.
 */
@Composable
fun Banner(modifier: Modifier = Modifier, state: BannerState, onClick: ((BannerType) -> Unit)? = null) {
    // The config supplies the action-button flag and the colour; every other field is read
    // straight from the state.
    val config = state.config
    if (state.isShowing) {
        when (state.bannerType) {
            BannerType.POSITIVE_BANNER -> {
                // Keyed on onClick and state, so the handler is rebuilt only when either changes,
                // for example when the caller passes a new lambda.
                val handlePositiveClick: (Boolean) -> Unit = remember(onClick, state) {
                    { _: Boolean -> if (onClick != null) onClick.invoke(BannerType.POSITIVE_BANNER) else state.hide() }
                }
                // A null stayTime makes the banner persistent and also passes a null auto-dismiss
                // duration; a non-null stayTime is passed on as the auto-dismiss duration.
                PelneTroPositiveBanner(
                    modifier = modifier,
                    message = state.content,
                    title = state.title,
                    persistent = state.stayTime == null,
                    closable = state.showRightIconButton,
                    showAction = config.showRightTextButton,
                    autoDismissDuration = state.stayTime,
                    visible = true,
                    color = config.statusBarColor,
                    onDismiss = handlePositiveClick
                )
            }

            // Same mapping and fallback as the positive branch, reporting NEGATIVE_BANNER.
            BannerType.NEGATIVE_BANNER -> {
                val handleNegativeClick: (Boolean) -> Unit = remember(onClick, state) {
                    { _: Boolean -> if (onClick != null) onClick.invoke(BannerType.NEGATIVE_BANNER) else state.hide() }
                }
                PelneTroNegativeBanner(
                    modifier = modifier,
                    message = state.content,
                    title = state.title,
                    persistent = state.stayTime == null,
                    closable = state.showRightIconButton,
                    showAction = config.showRightTextButton,
                    autoDismissDuration = state.stayTime,
                    visible = true,
                    color = config.statusBarColor,
                    onDismiss = handleNegativeClick
                )
            }

            // Same mapping and fallback, reporting WARNING_BANNER.
            BannerType.WARNING_BANNER -> {
                val handleWarningClick: (Boolean) -> Unit = remember(onClick, state) {
                    { _: Boolean -> if (onClick != null) onClick.invoke(BannerType.WARNING_BANNER) else state.hide() }
                }
                PelneTroWarningBanner(
                    modifier = modifier,
                    message = state.content,
                    title = state.title,
                    persistent = state.stayTime == null,
                    closable = state.showRightIconButton,
                    showAction = config.showRightTextButton,
                    autoDismissDuration = state.stayTime,
                    visible = true,
                    color = config.statusBarColor,
                    onDismiss = handleWarningClick
                )
            }

            // Same mapping and fallback, reporting NEUTRAL_BANNER, the type
            // rememberPelneTroBannerState uses by default.
            BannerType.NEUTRAL_BANNER -> {
                val handleNeutralClick: (Boolean) -> Unit = remember(onClick, state) {
                    { _: Boolean -> if (onClick != null) onClick.invoke(BannerType.NEUTRAL_BANNER) else state.hide() }
                }
                PelneTroNeutralBanner(
                    modifier = modifier,
                    message = state.content,
                    title = state.title,
                    persistent = state.stayTime == null,
                    closable = state.showRightIconButton,
                    showAction = config.showRightTextButton,
                    autoDismissDuration = state.stayTime,
                    visible = true,
                    color = config.statusBarColor,
                    onDismiss = handleNeutralClick
                )
            }
        }
    }
}

/**
 * remember has no keys, so the state is built once per call site and later changes to these
 * arguments are ignored. type overrides bannerType, and bannerConfig overrides config, so type =
 * WARNING_BANNER with the default bannerType gives a warning state.
 */
@Composable
fun rememberPelneTroBannerState(
    bannerType: BannerType = BannerType.NEUTRAL_BANNER,
    config: BannerConfig = BannerConfig.defaults(),
    // The other names callers give the type and the config.
    type: BannerType? = null,
    bannerConfig: BannerConfig? = null,
) = remember { BannerState(type ?: bannerType, bannerConfig ?: config) }
