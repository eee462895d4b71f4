/*
 * Shows the screen that confirms an entry code has been set up, with a product image at the top, a
 * completion message under it and a two-button dock pinned to the bottom. It keeps no state of its
 * own and hands both ways forward back to the caller through the two lambdas, while the back
 * gesture is swallowed so those buttons are the only exits.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R
import androidx.activity.compose.BackHandler
import com.brabefen.luna.ui.common.ProductImage
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * productImageUrl goes straight to ProductImage; onGotoGuestAccess runs from the primary button
 * and onDone from the tertiary one.
 */
@Composable
fun CreateEntryCodeCompleteScreen(
    productImageUrl: String,
    onGotoGuestAccess: () -> Unit,
    onDone: () -> Unit
) {
    MainTheme {
        Surface {
            // topBar is an empty lambda, so no app bar is drawn, yet the Scaffold's paddingValues
            // are still applied to the layout below.
            Scaffold(
                topBar = { },
                content = { paddingValues ->
                    val spacing16 = MainTheme.dimens.spacing16
                    ConstraintLayout(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxHeight()
                    ) {
                        val (message, buttonBlock, image) = createRefs()
                        ProductImage(
                            Modifier.constrainAs(image) {
                                top.linkTo(parent.top)
                            },
                            productImageUrl
                        )

                        PelneTroParagraphMediumText(
                            modifier = Modifier
                                .padding(
                                    start = spacing16,
                                    end = spacing16,
                                )
                                .constrainAs(message) {
                                    // The message is tied only to the image's bottom edge with a
                                    // spacing16 margin, so its vertical position follows the
                                    // image's rendered height.
                                    top.linkTo(
                                        anchor = image.bottom,
                                        margin = spacing16
                                    )
                                },
                            text = stringResource(R.string.entry_code_setup_complete),
                        )

                        PelneTroDoubleButtonDock(
                            modifier = Modifier
                                .constrainAs(buttonBlock) {
                                    // Only the bottom edge is linked, and fillMaxHeight on the
                                    // layout makes parent.bottom the bottom of the available
                                    // height, so the dock stays there whatever the message's
                                    // length.
                                    bottom.linkTo(parent.bottom)
                                },
                            primaryButton = {
                                PelneTroPrimaryButton(
                                    text = stringResource(id = R.string.entry_code_next_set_up_guest_access),
                                    onClick = onGotoGuestAccess
                                )
                            },
                            secondaryButton = {
                                PelneTroTertiaryButton(
                                    text = stringResource(id = R.string.done),
                                    onClick = onDone
                                )
                            }
                        )
                    }
                    // Back navigation is swallowed on this screen
                    BackHandler { }
                }
            )
        }
    }
}
