/*
 * Shows a full-screen progress state inside the app theme. Under a top bar, a ConstraintLayout
 * stacks an image (or a fixed-height gap), the progress bar and the subtitle, each linked below
 * the one before. An optional cancel button is docked at the bottom. The single onButtonClick
 * callback is shared by the top bar's close icon and the cancel button, so both run the same
 * action.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroProgressBar
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDestructiveButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * progress has no default and must always be passed, even when isIndeterminate is true, since that
 * flag only controls whether a percentage is shown.
 */
@Composable
fun ProgressBarScreen(
    title: String,
    progressMessage: String,
    subtitle: String = "",
    showImage: Boolean = true,
    hasCloseIcon: Boolean = false,
    hasButton: Boolean = false,
    onButtonClick: () -> Unit = {},
    imageUrl: String = "",
    progress: Float,
    isIndeterminate: Boolean = true,
) {
    MainTheme {
        Surface {
            // trailingIcon is the XMARK icon only when hasCloseIcon is true and null otherwise,
            // while onTrailingClick always receives onButtonClick.
            Scaffold(topBar = {
                PelneTroTopBar(title = title, trailingIcon = if (hasCloseIcon) Icons.XMARK.resId else null, onTrailingClick = onButtonClick)
            }) { padding ->
                ConstraintLayout(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                ) {
                    // All four references are created on every composition, though button is only
                    // constrained when hasButton is true.
                    val (
                            image,
                        progressBar, subtitleText, button
                    ) = createRefs()
                    // Both branches are constrained with the image reference, so the progress
                    // bar's link to image.bottom always has a target; without an image the Spacer
                    // still reserves 240dp at the top.
                    if (showImage)
                        ProductImage(
                            modifier = Modifier
                                .constrainAs(image) { top.linkTo(parent.top) },
                            imageUrl = imageUrl
                        )
                    else
                        Spacer(modifier = Modifier
                            .height(240.dp)
                            .constrainAs(image) { top.linkTo(parent.top) }
                        )
                    val spacing16 = MainTheme.dimens.spacing16
                    val spacing20 = MainTheme.dimens.spacing20
                    // showPercent is the inverse of isIndeterminate, so passing isIndeterminate =
                    // false shows the percentage.
                    PelneTroProgressBar(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(progressBar) {
                                // Linking both start and end to the parent centers the bar
                                // horizontally, spacing20 below the image.
                                top.linkTo(image.bottom, margin = spacing20)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            }, progress = progress, text = progressMessage,
                        showPercent = !isIndeterminate
                    )
                    // subtitle defaults to an empty string, so this text is still placed even when
                    // no subtitle is given.
                    PelneTroParagraphSmallText(
                        modifier = Modifier
                            .padding(horizontal = spacing16)
                            .constrainAs(subtitleText) {
                                top.linkTo(progressBar.bottom, margin = spacing20)
                                start.linkTo(parent.start)
                                end.linkTo(parent.end)
                            }, text = subtitle,
                        color = MainTheme.colors.contentSecondary,
                        textAlign = TextAlign.Start
                    )
                    if (hasButton) {
                        // Only the bottom edge is linked, so the dock is anchored to the parent's
                        // bottom rather than to the subtitle above it.
                        PelneTroButtonDock(modifier = Modifier.constrainAs(button) {
                            bottom.linkTo(parent.bottom)
                        }) {
                            PelneTroDestructiveButton(
                                text = stringResource(R.string.cancel),
                                onClick = onButtonClick
                            )
                        }
                    }
                }
            }
        }
    }
}
