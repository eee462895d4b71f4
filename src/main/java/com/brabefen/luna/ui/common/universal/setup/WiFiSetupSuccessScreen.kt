/*
 * Shows a full-screen confirmation layout: a top bar with the given title, then a product image
 * and a fixed subtitle anchored to the top, and a single continue button docked at the bottom. The
 * caller supplies the title, image and click handler, and the screen holds no state of its own.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

/**
 * Every parameter has a default, so it can be called with no arguments: the title falls back to a
 * string resource, imageUrl is null, scaling is Fit and the click does nothing.
 */
@Composable
fun WiFiSetupSuccessScreen(
    title: String = stringResource(id = R.string.setup_success_title),
    imageUrl: String? = null,
    imageScale: ContentScale = ContentScale.Fit,
    onButtonClick: () -> Unit = { },
) {
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Scaffold hands back innerPadding for the top bar, and the layout below applies
            // it so its content starts below the bar.
            Scaffold(
                topBar = {
                    PelneTroTopBar(title)
                },
            ) { innerPadding ->
                ConstraintLayout(
                    modifier =
                    Modifier
                        .padding(innerPadding)
                        .fillMaxSize(),
                ) {
                    // Only vertical constraints are set: the text column is tied to the parent's
                    // top and the dock to its bottom, with no horizontal links and no link between
                    // the two.
                    val (topRef, bottomRef) = createRefs()

                    Column(
                        modifier = Modifier.constrainAs(topRef) {
                            top.linkTo(parent.top)
                        },
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        ProductImage(
                            url = imageUrl,
                            contentScale = imageScale,
                        )
                        PelneTroVerticalSpacer16()
                        // Only the subtitle gets horizontal padding here; the image is placed
                        // without any.
                        PelneTroParagraphMediumText(
                            modifier = Modifier.padding(horizontal = dimens().spacing16),
                            text = stringResource(id = R.string.setup_success_subtitle),
                        )
                    }

                    PelneTroButtonDock(
                        modifier = Modifier.constrainAs(bottomRef) {
                            bottom.linkTo(parent.bottom)
                        },
                    ) {
                        // The label comes from the design library's resources rather than the
                        // app's, and the click goes straight to the caller's handler.
                        PelneTroPrimaryButton(
                            text = stringResource(id = com.pelnetro.design.R.string.button_continue),
                            onClick = onButtonClick,
                        )
                    }
                }
            }
        }
    }
}
