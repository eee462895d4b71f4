/*
 * Draws a full-width, colour-coded banner that slides open and shut and recolours the system
 * status bar while it is shown. The four public entry points, one per banner type, only map their
 * arguments onto the private BaseBanner. BaseBanner keeps its own visibility state, runs the timed
 * auto-hide and the close action, and reports each hide through a callback. Its row holds an
 * optional leading icon, the title and message, an optional action button and an optional close
 * button, sized by the constants below and tinted per type. The 300 ms delays before the status
 * bar is restored match the 300 ms expand and shrink animations.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.BaseIcon
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Smallest height of the banner row; a title, a multi-line message or an action button can make it
 * taller.
 */
val BannerMinHeight = 54.dp
/**
 * Start inset of the leading icon and of the text, and also the text's end inset when a close
 * button follows.
 */
val BannerEdgePadding = 10.dp
/**
 * Width and height of the clickable square that holds the close icon.
 */
val BannerIconSize = 44.dp
val BannerIconInset = 10.dp
val BannerButtonMinHeight = 36.dp
val BannerButtonMinWidth = 74.dp
/**
 * BaseText applies this as end padding, not top padding, when an action button follows and there
 * is no close button.
 */
val BannerTextTopPadding = 8.dp
val BannerBorderWidth = 1.dp

/**
 * Each alias is resolved with an elvis chain, so the first non-null value wins, but the order
 * differs per field. For the message, message wins over text and description. For visibility,
 * colour, closability and the hide callback, the aliases are checked first and the primary
 * argument is only the last fallback, so isVisible = false overrides visible = true.
 */
@Composable
fun PelneTroNegativeBanner(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    actionText: String? = null,
    visible: Boolean = false,
    color: Color = MainTheme.colors.backgroundPrimary,
    closable: Boolean = false,
    persistent: Boolean = false,
    showAction: Boolean = false,
    autoDismissDuration: Long? = null,
    onDismiss: (Boolean) -> Unit = {},
    onActionClick: () -> Unit = {},
    // The other names callers give the message, the visibility, the status bar colour, closing, hiding and the action.
    text: String? = null, description: String? = null, isVisible: Boolean? = null, showBanner: Boolean? = null, show: Boolean? = null,
    backgroundColor: Color? = null, bannerColor: Color? = null, statusBarColor: Color? = null, tintColor: Color? = null,
    showCloseButton: Boolean? = null, isDismissible: Boolean? = null, dismissible: Boolean? = null, autoHide: Boolean? = null,
    autoDismiss: Boolean? = null, showIcon: Boolean = true, onVisibleChange: ((Boolean) -> Unit)? = null,
    onDismissed: ((Boolean) -> Unit)? = null, onClick: (() -> Unit)? = null, oneLineContent: Boolean = false,
) {
    // persistent is the inverse of the first non-null of autoHide and autoDismiss, and falls back
    // to persistent only when both are null. For example, autoHide = true gives false, and
    // autoHide = null with autoDismiss = false gives true.
    BaseBanner(
        modifier = modifier,
        type = BannerType.NEGATIVE_BANNER,
        title = title,
        message = message ?: text ?: description,
        actionText = actionText,
        visible = isVisible ?: showBanner ?: show ?: visible,
        color = backgroundColor ?: bannerColor ?: statusBarColor ?: tintColor ?: color,
        closable = showCloseButton ?: isDismissible ?: dismissible ?: closable,
        showIcon = showIcon,
        oneLine = oneLineContent,
        persistent = (autoHide ?: autoDismiss)?.not() ?: persistent,
        showAction = showAction,
        duration = autoDismissDuration,
        onHiddenChange = onVisibleChange ?: onDismissed ?: onDismiss,
        onActionClick = onClick ?: onActionClick,
    )
}

/**
 * Has no alias parameters, so visible, color and onDismiss must be passed, and BaseBanner keeps
 * showIcon and oneLine at their defaults.
 */
@Composable
fun PelneTroNeutralBanner(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    actionText: String? = null,
    visible: Boolean,
    color: Color,
    closable: Boolean = false,
    persistent: Boolean = false,
    showAction: Boolean = false,
    autoDismissDuration: Long? = null,
    onDismiss: (Boolean) -> Unit,
    onActionClick: () -> Unit = {},
) {
    BaseBanner(
        modifier = modifier,
        type = BannerType.NEUTRAL_BANNER,
        title = title,
        message = message,
        actionText = actionText,
        visible = visible,
        color = color,
        closable = closable,
        persistent = persistent,
        showAction = showAction,
        duration = autoDismissDuration,
        onHiddenChange = onDismiss,
        onActionClick = onActionClick,
    )
}

/**
 * Resolves its aliases the same way as PelneTroNegativeBanner; only the banner type passed on
 * differs.
 */
@Composable
fun PelneTroPositiveBanner(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    actionText: String? = null,
    visible: Boolean = false,
    color: Color = MainTheme.colors.backgroundPrimary,
    closable: Boolean = false,
    persistent: Boolean = false,
    showAction: Boolean = false,
    autoDismissDuration: Long? = null,
    onDismiss: (Boolean) -> Unit = {},
    onActionClick: () -> Unit = {},
    // The other names callers give the message, the visibility, the status bar colour, closing, hiding and the action.
    text: String? = null, description: String? = null, isVisible: Boolean? = null, showBanner: Boolean? = null, show: Boolean? = null,
    backgroundColor: Color? = null, bannerColor: Color? = null, statusBarColor: Color? = null, tintColor: Color? = null,
    showCloseButton: Boolean? = null, isDismissible: Boolean? = null, dismissible: Boolean? = null, autoHide: Boolean? = null,
    autoDismiss: Boolean? = null, showIcon: Boolean = true, onVisibleChange: ((Boolean) -> Unit)? = null,
    onDismissed: ((Boolean) -> Unit)? = null, onClick: (() -> Unit)? = null, oneLineContent: Boolean = false,
) {
    BaseBanner(
        modifier = modifier,
        type = BannerType.POSITIVE_BANNER,
        title = title,
        message = message ?: text ?: description,
        actionText = actionText,
        visible = isVisible ?: showBanner ?: show ?: visible,
        color = backgroundColor ?: bannerColor ?: statusBarColor ?: tintColor ?: color,
        closable = showCloseButton ?: isDismissible ?: dismissible ?: closable,
        showIcon = showIcon,
        oneLine = oneLineContent,
        persistent = (autoHide ?: autoDismiss)?.not() ?: persistent,
        showAction = showAction,
        duration = autoDismissDuration,
        onHiddenChange = onVisibleChange ?: onDismissed ?: onDismiss,
        onActionClick = onClick ?: onActionClick,
    )
}

/**
 * Shaped like PelneTroNeutralBanner: visibility, colour and the dismiss callback are required, and
 * there are no aliases.
 */
@Composable
fun PelneTroWarningBanner(
    modifier: Modifier = Modifier,
    title: String? = null,
    message: String? = null,
    actionText: String? = null,
    visible: Boolean,
    color: Color,
    closable: Boolean = false,
    persistent: Boolean = false,
    showAction: Boolean = false,
    autoDismissDuration: Long? = null,
    onDismiss: (Boolean) -> Unit,
    onActionClick: () -> Unit = {},
) {
    BaseBanner(
        modifier = modifier,
        type = BannerType.WARNING_BANNER,
        title = title,
        message = message,
        actionText = actionText,
        visible = visible,
        color = color,
        closable = closable,
        persistent = persistent,
        showAction = showAction,
        duration = autoDismissDuration,
        onHiddenChange = onDismiss,
        onActionClick = onActionClick,
    )
}

/**
 * The caller's visible flag is a request. The row actually follows internalVisible, which this
 * function sets itself and sets back to false on auto-hide or close, reporting each hide through
 * onHiddenChange.
 */
@Composable
private fun BaseBanner(
    modifier: Modifier,
    type: BannerType,
    title: String?,
    message: String?,
    actionText: String?,
    visible: Boolean,
    color: Color,
    closable: Boolean,
    persistent: Boolean,
    showAction: Boolean,
    duration: Long? = null,
    showIcon: Boolean = true,
    oneLine: Boolean = false,
    onHiddenChange: (Boolean) -> Unit,
    onActionClick: () -> Unit,
) {
    // Starts false, so a banner first composed with visible = true still differs from it, runs the
    // effect below and animates in.
    val internalVisible = remember { mutableStateOf(false) }
    // Captured on first composition only, so later changes to color do not reach it; this is the
    // colour the status bar gets whenever the banner hides or is disposed.
    val bannerColor = remember { mutableStateOf(color) }
    // This scope belongs to the composable, not to the LaunchedEffect, so a hide launched in it
    // finishes even if visible changes meanwhile.
    val coroutineScope = rememberCoroutineScope()

    val systemUiController = rememberSystemUiController()

    val positiveColor = MainTheme.colors.backgroundPositive
    val negativeColor = MainTheme.colors.backgroundNegative
    val warningColor = MainTheme.colors.backgroundWarning
    val neutralColor = MainTheme.colors.backgroundAccent

    // Row background and status bar colour while the banner is shown, picked by type from the
    // theme; the color argument plays no part here.
    val baseColor = when (type) {
        BannerType.POSITIVE_BANNER -> positiveColor
        BannerType.NEGATIVE_BANNER -> negativeColor
        BannerType.WARNING_BANNER -> warningColor
        BannerType.NEUTRAL_BANNER -> neutralColor
    }

    // Restarts whenever visible changes, which cancels any pending auto-hide wait. After an
    // auto-hide or close, internalVisible is false while the caller may still pass visible = true.
    // The key has then not changed, so the banner stays hidden until the caller passes false and
    // then true again.
    LaunchedEffect(visible) {
        if (visible != internalVisible.value) {
            internalVisible.value = visible
            if (visible) {
                // internalVisible was just set to true, so this branch always picks baseColor.
                systemUiController.setStatusBarColor(
                    color = if (internalVisible.value) baseColor else bannerColor.value,
                )
            } else {
                // Waits out the 300 ms shrink animation before restoring the status bar and
                // reporting the hide.
                delay(300)
                systemUiController.setStatusBarColor(
                    color = bannerColor.value,
                )
                onHiddenChange(false)
            }

            // Auto-hide applies only to banners that are not persistent and have no action button,
            // and a null duration means 3000 ms. For example, with autoDismissDuration = 5000 the
            // row starts shrinking after 5000 ms and the hide is reported at about 5300 ms.
            if (visible && !persistent && !showAction) {
                delay(duration ?: 3000L)
                // Launched in the outer scope, so once the wait is over, a change of visible no
                // longer cancels the hide.
                coroutineScope.launch {
                    internalVisible.value = false
                    delay(300)
                    // internalVisible is read again after the delay, so the restored colour and
                    // the value reported match the state at that moment.
                    systemUiController.setStatusBarColor(
                        color = if (internalVisible.value) baseColor else bannerColor.value,
                    )
                    onHiddenChange(internalVisible.value)
                }
            }
        }
    }

    // Keyed on the lifecycle object, so this runs when the banner leaves composition or the
    // lifecycle changes, whether or not the banner was showing then.
    DisposableEffect(LocalLifecycleOwner.current.lifecycle) {
        onDispose {
            // Give the status bar back the colour it had before the banner
            systemUiController.setStatusBarColor(
                color = bannerColor.value,
            )
        }
    }

    // The tween is the same 300 ms as each delay(300) above, so status bar restores and hide
    // callbacks come after the row has finished shrinking.
    AnimatedVisibility(
        visible = internalVisible.value,
        enter = expandVertically(
            animationSpec = tween(300),
        ),
        exit = shrinkVertically(
            animationSpec = tween(300),
        ),
    ) {
        Surface {
            // The caller's modifier is applied first, then full width, the type colour and the
            // minimum height.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .background(baseColor)
                    .heightIn(min = BannerMinHeight),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showIcon) BannerLeadingIcon(type = type)
                // Weight 1f lets the text take all the width left over after the icon and the
                // buttons.
                BaseText(
                    modifier = Modifier.weight(1f),
                    text = message,
                    title = title,
                    paddingStart = true,
                    paddingEnd = closable,
                    topPadding = showAction,
                    tint = getBannerContentColor(type),
                    oneLine = oneLine,
                )
                if (showAction) {
                    BannerTextButton(
                        type = type,
                        onActionClick = onActionClick,
                        actionText = actionText,
                    )
                }
                if (closable) {
                    // Runs the same hide sequence as auto-hide: it hides the row, waits for the
                    // shrink, restores the status bar and then reports the hide.
                    BannerIconButton(type = type) {
                        coroutineScope.launch {
                            internalVisible.value = false
                            delay(300)
                            systemUiController.setStatusBarColor(
                                color = if (internalVisible.value) baseColor else bannerColor.value,
                            )
                            onHiddenChange(internalVisible.value)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws the type's icon, inset from the row's start edge and tinted like the text.
 */
@Composable
private fun BannerLeadingIcon(
    type: BannerType,
) {
    BaseIcon(
        modifier = Modifier
            .padding(start = BannerEdgePadding),
        icon = getBannerIcon(type),
        tint = getBannerContentColor(type),
    )
}

/**
 * Stacks the optional title over the optional message; if both are null, only the padding is
 * drawn. The end padding is the first that applies: 10 dp with a close button, else 8 dp with an
 * action button, else spacing16. BaseBanner always passes paddingStart = true, so the start inset
 * is 10 dp.
 */
@Composable
private fun BaseText(
    modifier: Modifier,
    text: String?,
    title: String?,
    paddingStart: Boolean,
    paddingEnd: Boolean,
    topPadding: Boolean,
    tint: Color,
    oneLine: Boolean = false,
) {
    // The second padding adds spacing16 above and below, on top of the first padding, whose top
    // and bottom are zero.
    Column(
        modifier = modifier
            .padding(
                start = if (paddingStart) BannerEdgePadding else MainTheme.dimens.spacing16,
                top = 0.dp,
                end = if (paddingEnd) BannerEdgePadding else if (topPadding) BannerTextTopPadding else MainTheme.dimens.spacing16,
                bottom = 0.dp,
            )
            .padding(
                vertical = MainTheme.dimens.spacing16,
            ),
        verticalArrangement = Arrangement.Top,
    ) {
        if (title != null) {
            PelneTroLabelMediumText(text = title, color = tint)
        }
        if (text != null) {
            // With oneLine the message is cut to one line; otherwise Int.MAX_VALUE lets it wrap
            // freely.
            PelneTroParagraphMediumText(modifier = Modifier.padding(top = MainTheme.dimens.spacing4), text = text, color = tint, maxLines = if (oneLine) 1 else Int.MAX_VALUE)
        }
    }
}

/**
 * A 44 dp clickable square whose X icon sits 10 dp in from the top and start edges rather than
 * centred.
 */
@Composable
private fun BannerIconButton(
    type: BannerType,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .height(BannerIconSize)
            .width(BannerIconSize)
            .clickable(onClick = onClose),
        verticalArrangement = Arrangement.Top,
    ) {
        BaseIcon(
            modifier = Modifier
                .padding(
                    start = BannerIconInset,
                    top = BannerIconInset,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
            icon = Icons.XMARK,
            tint = getBannerContentColor(type),
        )
    }
}

/**
 * The button is at least 74 dp wide and 36 dp tall, with per-type fill and border colours. A null
 * actionText still draws the button, just without a label.
 */
@Composable
private fun BannerTextButton(
    type: BannerType,
    onActionClick: () -> Unit,
    actionText: String?,
) {
    Button(
        modifier = Modifier
            .padding(
                start = 0.dp,
                end = MainTheme.dimens.spacing16,
                top = 0.dp,
            )
            .widthIn(min = BannerButtonMinWidth)
            .heightIn(min = BannerButtonMinHeight),
        onClick = onActionClick,
        shape = RoundedCornerShape(
            MainTheme.dimens.spacing8,
        ),
        colors = getBannerButtonBackgroundColors(type),
        border = BorderStroke(
            BannerBorderWidth,
            getBannerButtonBorderColors(type),
        ),
    ) {
        if (actionText != null) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                PelneTroLabelSmallText(text = actionText, color = getBannerContentColor(type), maxLines = 1)
            }
        }
    }
}
