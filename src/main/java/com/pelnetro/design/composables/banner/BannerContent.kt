/*
 * Renders a banner as a composable function object: a column with the banner colour as background
 * and a minimum height, holding one row with an optional leading icon, the weighted text and at
 * most one trailing control. Each trailing control ends by calling scope.dismiss with the same
 * visibility callback, visible state, colour, system UI controller and status bar colour state,
 * which this class only holds and passes through. The action button runs onAction before that
 * dismiss.
 */
package com.pelnetro.design.composables.banner

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.google.accompanist.systemuicontroller.SystemUiController
import kotlinx.coroutines.CoroutineScope

internal class BannerContent(
    private val modifier: Modifier,
    private val color: Color,
    private val showIcon: Boolean,
    private val type: BannerType,
    private val title: String,
    private val message: String,
    private val isDismissibleIcon: Boolean,
    private val hasActionButton: Boolean,
    private val scope: CoroutineScope,
    private val systemUiController: SystemUiController,
    private val onVisibilityChange: (isVisible: Boolean) -> Unit,
    private val onAction: () -> Unit,
    private val actionLabel: String,
    private val visibleState: MutableState<Boolean>,
    private val statusBarColorState: MutableState<Color>,
) : @Composable () -> Unit {


    /**
     * Delegating to content lets an instance be passed anywhere a composable lambda with no
     * arguments is expected.
     */
    @Composable
    override fun invoke() {
        content()
    }

    @Composable
    private fun content() {
        // Arrangement.Bottom keeps the row at the bottom when BannerMinHeight is taller than the
        // row itself.
        Column(
            modifier = modifier
                .background(
                    color = color,
                )
                .heightIn(min = BannerMinHeight),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (showIcon) {
                    BannerLeadingIcon(type = type)
                }

                // The content colour depends only on type, so the same type always yields the same
                // text colour.
                val bannerContentColor = getBannerContentColor(type)

                // weight(1f) gives the text all the width the icon and trailing control leave,
                // which keeps the trailing control at the row's end.
                BaseText(
                    modifier = Modifier.weight(1f),
                    title = title,
                    message = message,
                    hasLeadingIcon = showIcon,
                    hasTrailingIcon = isDismissibleIcon,
                    hasActionButton = hasActionButton,
                    bannerContentColor = bannerContentColor,
                )

                // The dismiss icon takes precedence: if both isDismissibleIcon and hasActionButton
                // are true, no action button or actionLabel is shown.
                if (isDismissibleIcon) {
                    BannerIconButton(
                        type = type,
                        onClick = {
                            scope.dismiss(
                                onVisibilityChange = onVisibilityChange,
                                visibleState = visibleState,
                                color = color,
                                systemUiController = systemUiController,
                                statusBarColorState = statusBarColorState,
                            )
                        },
                    )
                } else if (hasActionButton) {
                    BannerTextButton(
                        type = type,
                        onClick = {
                            onAction.invokeThenDismiss(
                                scope = scope,
                                onVisibilityChange = onVisibilityChange,
                                visibleState = visibleState,
                                color = color,
                                systemUiController = systemUiController,
                                statusBarColorState = statusBarColorState,
                            )
                        },
                        text = actionLabel,
                    )
                }
            }
        }
    }

    companion object {
        /**
         * The action runs first and dismissal second; if the action throws, dismiss is never
         * reached and the banner stays visible.
         */
        private fun (() -> Unit).invokeThenDismiss(
            scope: CoroutineScope,
            onVisibilityChange: (Boolean) -> Unit,
            visibleState: MutableState<Boolean>,
            color: Color,
            systemUiController: SystemUiController,
            statusBarColorState: MutableState<Color>,
        ) {
            // The qualified this is the receiver lambda, here the banner's onAction.
            this@invokeThenDismiss.invoke()
            scope.dismiss(
                onVisibilityChange = onVisibilityChange,
                visibleState = visibleState,
                color = color,
                systemUiController = systemUiController,
                statusBarColorState = statusBarColorState,
            )
        }
    }
}
