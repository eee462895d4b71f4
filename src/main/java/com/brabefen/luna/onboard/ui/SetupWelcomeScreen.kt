/*
 * Draws a full-screen onboarding welcome screen by stacking layers in one Box. A cropped
 * background image sits at the bottom, with a white vertical gradient over it that holds a
 * constraint-positioned logo, title and body text. A separate full-screen layer on top docks two
 * buttons at the bottom edge. Callers pass click handlers, and each one defaults to a do-nothing
 * function, so the screen can be composed with no arguments. The button layer reads a locally
 * overridden copy of the palette, while the text layer above does not.
 */
package com.brabefen.luna.onboard.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroParagraphLargeText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.ColorPalette
import com.pelnetro.design.theme.LocalColors
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.mainColors

/**
 * These are fixed offsets and sizes for the logo and text block. The float constants serve both as
 * gradient stop positions and as alpha values, so editing one changes both uses; for example, 0.75
 * is the third stop's position and also the final alpha.
 */
val SETUP_WELCOME_LOGO_LEFT_MARGIN = 36.dp
val SETUP_WELCOME_CONTENT_END_PADDING = 110.dp
val GATEMAN_WELCOME_LOGO_MARGIN_HEIGHT = 120.dp
val GATEMAN_WELCOME_LOGO_WIDTH = 110.dp
val GATEMAN_WELCOME_LOGO_HEIGHT = 56.dp
val GATEMAN_WELCOME_MESSAGE_TOP_MARGIN = 27.dp
const val SETUP_WELCOME_ZERO_FLOAT = 0F
const val SETUP_WELCOME_TWENTY_PERCENT_FLOAT = 0.2F
const val SETUP_WELCOME_SEVENTY_FIVE_PERCENT_FLOAT = 0.75F
const val SETUP_WELCOME_ONE_FLOAT = 1F

/**
 * These named no-op functions serve as default values for the click parameters, so an omitted
 * callback simply does nothing.
 */
private fun noOpPrimary() = Unit
private fun noOpSecondary() = Unit
private fun noOpTertiary() = Unit

@Composable
fun SetupWelcomeScreen(
    onPrimaryClick: () -> Unit = ::noOpPrimary,
    onSecondaryClick: () -> Unit = ::noOpSecondary,
    onTertiaryClick: () -> Unit = ::noOpTertiary,
) {
    // Theme dimensions are captured as plain values here, so the constrainAs blocks below can use
    // them as margins.
    val spacing32 = MainTheme.dimens.spacing32
    val spacing16 = MainTheme.dimens.spacing16
    val spacing4 = MainTheme.dimens.spacing4
    // The palette is built from BRABEFEN with the flag false rather than taken from the
    // surrounding theme, and it is used only to derive the button layer's colors.
    val mainColors = mainColors(ColorPalette.BRABEFEN, false)
    // Children draw in declaration order: the image first, then the gradient with its text, and
    // the button layer last, on top.
    Box(modifier = Modifier.fillMaxSize().background(Color.Gray)) {
        Image(
            painter = painterResource(id = R.drawable.ic_day),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Traced through the stops, the overlay is fully transparent at the top, 20% white at 75%
        // of the height, and 75% white at the bottom, so the lower edge behind the buttons is
        // lightest.
        Box(
            modifier =
                Modifier.fillMaxSize().background(
                    brush =
                        Brush.verticalGradient(
                            0f to Color.White.copy(alpha = SETUP_WELCOME_ZERO_FLOAT),
                            SETUP_WELCOME_SEVENTY_FIVE_PERCENT_FLOAT to Color.White.copy(alpha = SETUP_WELCOME_TWENTY_PERCENT_FLOAT),
                            SETUP_WELCOME_ONE_FLOAT to Color.White.copy(alpha = SETUP_WELCOME_SEVENTY_FIVE_PERCENT_FLOAT),
                        ),
                ),
        ) {
            ConstraintLayout(modifier = Modifier.background(Color.Transparent).fillMaxSize()) {
                // The refs form a vertical chain: the logo hangs from the parent top, the title
                // sits below the logo, and the body sits below the title.
                val (logo, message, subtitle) = createRefs()

                Image(
                    painter = painterResource(id = R.drawable.ic_gateman),
                    contentDescription = null,
                    modifier =
                        Modifier.width(GATEMAN_WELCOME_LOGO_WIDTH)
                            .height(GATEMAN_WELCOME_LOGO_HEIGHT)
                            .constrainAs(logo) {
                                top.linkTo(parent.top, margin = GATEMAN_WELCOME_LOGO_MARGIN_HEIGHT)
                                start.linkTo(parent.start, margin = SETUP_WELCOME_LOGO_LEFT_MARGIN)
                            },
                )

                PelneTroHeaderMediumText(
                    text = stringResource(R.string.setup_welcome_title),
                    modifier =
                        Modifier.constrainAs(message) {
                            top.linkTo(logo.bottom, margin = GATEMAN_WELCOME_MESSAGE_TOP_MARGIN)
                            start.linkTo(parent.start, margin = spacing32)
                        },
                    color = Color.Black,
                )

                PelneTroParagraphLargeText(
                    text = stringResource(R.string.setup_welcome_body),
                    modifier =
                        Modifier.constrainAs(subtitle) {
                            top.linkTo(message.bottom, margin = spacing4)
                            // The body inherits the title's left edge, which is 32dp from the
                            // start. The end padding then narrows its width so lines wrap well
                            // before the right edge.
                            start.linkTo(message.start)
                        }
                            .padding(end = SETUP_WELCOME_CONTENT_END_PADDING),
                    color = Color.Black,
                )
            }
        }

        // Only this subtree sees the copied palette, in which backgroundPrimary is transparent and
        // every other color comes from mainColors unchanged.
        CompositionLocalProvider(LocalColors provides mainColors.copy(backgroundPrimary = Color.Transparent)) {
            // This second full-screen layout exists only to place the dock. The navigation-bar
            // inset padding keeps it above the system bar before its own 16dp bottom margin
            // applies.
            ConstraintLayout(
                modifier =
                    Modifier.background(Color.Transparent).fillMaxSize()
                        .windowInsetsPadding(WindowInsets.navigationBars),
            ) {
                val (dock) = createRefs()
                PelneTroDoubleButtonDock(
                    modifier =
                        Modifier.constrainAs(dock) {
                            // Linking both start and end with equal 16dp margins centers the dock
                            // horizontally within those margins.
                            bottom.linkTo(parent.bottom, margin = spacing16)
                            start.linkTo(parent.start, margin = spacing16)
                            end.linkTo(parent.end, margin = spacing16)
                        },
                    primary = {
                        PelneTroPrimaryButton(
                            text = stringResource(R.string.setup_welcome_primary_button),
                            onClick = onPrimaryClick,
                        )
                    },
                    secondary = {
                        PelneTroTertiaryButton(
                            text = stringResource(R.string.setup_welcome_secondary_button),
                            onClick = onSecondaryClick,
                        )
                    },
                )
            }
        }
    }
}
